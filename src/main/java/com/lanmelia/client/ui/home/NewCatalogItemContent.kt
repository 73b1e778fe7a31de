/*
 * Draws one catalog row of a lazy list from the row at a given index, reading the selected
 * category from the shared UI state in stateDelegate. Each call derives the label, selection
 * highlight, focus tint, lock mark and optional count, and a click runs a select action built from
 * the view model, the row and pinForDelegate.
 */
package com.lanmelia.client.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanmelia.client.R
import com.lanmelia.client.ui.channels.CAT_ADDED
import com.lanmelia.client.ui.channels.CAT_CW
import com.lanmelia.client.ui.channels.CAT_FAV
import com.lanmelia.client.ui.channels.CAT_RECENT
import com.lanmelia.client.ui.channels.CatRow
import com.lanmelia.client.ui.channels.ChannelListUiState
import com.lanmelia.client.ui.channels.ChannelListViewModel
import com.lanmelia.client.ui.common.QText

import java.util.Locale

class NewCatalogItemContent(
    private val items: List<CatRow>,
    private val vm: ChannelListViewModel,
    private val stateDelegate: State<*>,
    private val pinForDelegate: MutableState<CatRow?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val row = this.items[index]
        // A row is selected when its id equals the selected category's id; when no category is
        // selected, the comparison is against null.
        val selected = row.id == catalogState(this.stateDelegate).selectedCat?.id
        // Built-in rows use reserved ids and take their labels from resources.
        val label: String
        if (row.id == CAT_FAV) {
            // The favorites text is lowercased and then its first character is uppercased, so "MY
            // FAVORITES" becomes "My favorites".
            val favLabel = stringResource(R.string.favorites).lowercase(Locale.ROOT)
            label = favLabel.replaceFirstChar { it.uppercase(Locale.ROOT) }
        } else if (row.id == CAT_ADDED) {
            label = stringResource(R.string.recently_added)
        } else if (row.id == CAT_CW) {
            label = stringResource(R.string.cat_continue)
        } else if (row.id == CAT_RECENT) {
            label = stringResource(R.string.cat_recent)
        } else {
            label = row.name
        }
        // Focus is kept per row across recompositions; it is handed to the focus handler and read
        // back to pick the background tint.
        val focused = remember { mutableStateOf(false) }
        // The focus tint comes before the selection gradient in the chain, so the gradient is
        // drawn over the tint.
        val rowMod = Modifier.fillMaxWidth().let { base ->
            val onFocus = remember { catalogFocusHandler(focused) }
            base.onFocusChanged(onFocus)
        }.background(
            if (catalogIsFocused(focused)) Color(0x4435C7D6) else Color.Transparent
        ).background(
            Brush.horizontalGradient(
                when {
                    // Selected rows fade from a tint at the start edge to transparent; other rows
                    // get a fully transparent gradient.
                    selected -> listOf(Color(0x1FFF8A00), Color.Transparent)
                    else -> listOf(Color.Transparent, Color.Transparent)
                }
            )
        ).let { base ->
            val onClick = remember(this.vm, row) { catalogClickHandler(this.vm, row, this.pinForDelegate) }
            // The remembered handler is rebuilt only when vm or row changes, not when
            // pinForDelegate changes.
            base.clickable(onClick = onClick)
        }
        Box(modifier = rowMod) {
            // Selected rows also get a 3 by 44 dp Orange bar at the start edge, centered
            // vertically.
            if (selected) {
                Box(
                    modifier = Modifier.width(3.dp)
                        .height(44.dp)
                        .background(Orange)
                        .align(Alignment.CenterStart)
                )
            }
            Row(
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 13.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Locked rows get a lock glyph before the label.
                if (row.locked) {
                    QText("🔒 ", fontSize = 13.sp)
                }
                QText(
                    text = label,
                    modifier = Modifier.weight(1.0f),
                    color = Color(if (selected) 0xFFFFC24B else 0xFFC6D3E0),
                    fontSize = 15.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                    maxLines = 1
                )
                val count = row.count
                // The count appears only when present, with a leading space, so 12 renders as "
                // 12".
                if (count != null) {
                    QText(
                        text = " $count",
                        color = Color(0xFF6E8296),
                        fontSize = 12.sp
                    )
                }
            }
        }
    }
}

/**
 * The delegate must hold a ChannelListUiState; any other value fails the cast with a
 * ClassCastException.
 */
private fun catalogState(state: State<*>): ChannelListUiState = state.value as ChannelListUiState

private fun catalogFocusHandler(focused: MutableState<Boolean>): (FocusState) -> Unit = CatFocusHandler(focused)

/**
 * Reading the value during composition makes the caller recompose when focus changes.
 */
private fun catalogIsFocused(focused: MutableState<Boolean>): Boolean = focused.value

private fun catalogClickHandler(vm: ChannelListViewModel, row: CatRow, pinFor: MutableState<CatRow?>): () -> Unit =
    CatSelectAction(vm, row, pinFor)
