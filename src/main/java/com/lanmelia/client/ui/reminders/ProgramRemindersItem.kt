/*
 * Draws one reminder as a rounded, focusable card in a lazy list, with a title line and then a row
 * holding the time span and a colored state label. Tapping the card writes that reminder into the
 * shared selected state, so a caller reading that state learns which reminder was picked.
 */
package com.lanmelia.client.ui.reminders

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanmelia.client.data.remind.ProgramRemind
import com.lanmelia.client.ui.common.QText
import com.lanmelia.client.ui.common.tvFocus

/**
 * Takes the whole list and an index rather than the item, so index must lie within items or
 * items[index] throws.
 */
@Composable
@ComposableTarget(applier = "androidx.compose.ui.UiComposable")
private fun LazyItemScope.ProgramRemindersItem(
    index: Int,
    items: List<ProgramRemind>,
    selected: MutableState<ProgramRemind?>,
) {
    val r = items[index]
    // stateOf returns a pair of label and color, which the row shows in parentheses after the time
    // span.
    val (state, stateColor) = stateOf(r)
    // Modifier order matters: clip comes before background so the fill is rounded, and padding
    // comes last so the focus and click area covers the whole card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Card)
            .tvFocus()
            .clickable { selected.value = r }
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        QText(r.title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            QText("${r.start} - ${r.end}  ", color = Muted, fontSize = 12.sp)
            QText("($state)", color = stateColor, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}
