/*
 * Renders one EPG programme cell for a lazy row by looking up the row at the given index in the
 * shared items list. The cell is a fixed-width rounded card with the time above the title. The
 * current programme gets a different background and title colour.
 */
package com.lanmelia.client.ui.live

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanmelia.client.ui.common.QText

/** Cell renderer that builds one EPG programme cell. */
class EpgRowItemContent(private val items: List<EpgRow>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        // items[idx] throws for an index outside the list, so the lazy row's item count must come
        // from this same list.
        val row = items[idx]
        // Clip comes before background so the fill follows the rounded corners. Padding comes
        // after, so it sits inside the coloured area.
        Column(
            modifier = Modifier
                .width(220.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(if (row.isNow) Color(0x3335C7D6) else Color(0xCC0C1524))
                .then(Modifier.padding(horizontal = 14.dp, vertical = 12.dp)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            QText(row.time, size = 12.sp, color = Color(0xFFFFB65A), weight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            // Titles stop at two lines. Only the title colour depends on isNow; the time colour is
            // fixed.
            QText(row.title, size = 14.sp, color = if (row.isNow) Color.White else Color(0xFFD3DEEA), maxLines = 2, lineHeight = 17.sp)
        }
    }
}
