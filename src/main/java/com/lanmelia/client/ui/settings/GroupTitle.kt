/*
 * Renders one settings group's heading by looking up its title by index and showing it uppercased
 * in bold.
 */
package com.lanmelia.client.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanmelia.client.ui.common.QText

/** A section heading within the settings grid. */
@Composable
internal fun GroupTitle(groupTitles: List<String>, groupIndex: Int) {
    // groupIndex must be a valid index into groupTitles; group 0 gets 4.dp top padding and every
    // later group 12.dp.
    QText(
        groupTitles[groupIndex].uppercase(),
        Modifier.padding(top = if (groupIndex == 0) 4.dp else 12.dp),
        color = Color(0xFF9FB3C8), size = 14.sp, weight = FontWeight.Bold,
    )
}
