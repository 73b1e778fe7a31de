/*
 * Renders one cell of a lazy grid by index, as either a live card or a poster card depending on
 * the live flag fixed at construction. The grid calls invoke once per visible index. Each call
 * builds the click and long-click handlers through the private factories below and caches them
 * with remember, keyed on the inputs they capture.
 */
package com.lanmelia.client.ui.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.lanmelia.client.ui.channels.ChannelListViewModel
import com.lanmelia.client.ui.channels.GridItem

/** Item + modifier del grid del catálogo "nuevos", fuera de la lambda. Para el
 *  ítem 0 engancha el [FocusRequester] en la tarjeta. En modo directo pinta
 *  [LiveCard]; si no, [PosterCard]. */
class NewCatalogGridItemContent(
    private val items: List<GridItem>,
    private val firstItemFocus: FocusRequester,
    private val live: Boolean,
    private val onOpenItem: (GridItem) -> Unit,
    private val vm: ChannelListViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must be below items.size, or the list lookup throws, so the grid's item count
        // has to match this list.
        val item = items[index]
        // Only the first cell carries the requester, so requesting focus on firstItemFocus lands
        // on card 0 and on no other card.
        val focusModifier =
            if (index == 0) Modifier.focusRequester(firstItemFocus) else Modifier
        if (live) {
            // Keyed on callback and item, the handler is rebuilt only when one of them changes, so
            // recomposition hands the card the same instance.
            val onOpen = remember(onOpenItem, item) { liveOpenAction(onOpenItem, item) }
            val onToggleFavorite = remember(vm, item) { liveFavoriteAction(vm, item) }
            LiveCard(item = item, onClick = onOpen, onLongClick = onToggleFavorite, modifier = focusModifier)
        } else {
            val onOpen = remember(onOpenItem, item) { posterOpenAction(onOpenItem, item) }
            val onToggleFavorite = remember(vm, item) { posterFavoriteAction(vm, item) }
            PosterCard(item = item, onClick = onOpen, onLongClick = onToggleFavorite, modifier = focusModifier)
        }
    }
}

/**
 * Each factory wraps the callback and the captured item in a no-argument action for the card.
 */
private fun liveOpenAction(onOpenItem: (GridItem) -> Unit, item: GridItem): () -> Unit = OpenItemAction(onOpenItem, item)

private fun liveFavoriteAction(vm: ChannelListViewModel, item: GridItem): () -> Unit = FavoriteToggleAction(vm, item)

private fun posterOpenAction(onOpenItem: (GridItem) -> Unit, item: GridItem): () -> Unit = OpenItemClickAction(onOpenItem, item)

private fun posterFavoriteAction(vm: ChannelListViewModel, item: GridItem): () -> Unit = FavoriteToggleMenuAction(vm, item)
