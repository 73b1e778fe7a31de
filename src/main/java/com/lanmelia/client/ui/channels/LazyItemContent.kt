/*
 * Renders one lazy-grid cell by index. When poster is set it draws a VodCard, otherwise a TvCard.
 * Each card gets two remembered callbacks: one built from onOpenItem that opens the item, and one
 * built from the view model for the favourite action. The private helpers at the end only choose
 * which open and favourite actions each card style gets.
 */
package com.lanmelia.client.ui.channels

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class LazyItemContent(
    private val items: List<GridItem>,
    private val poster: Boolean,
    private val onOpenItem: (GridItem) -> Unit,
    private val vm: ChannelListViewModel,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // items[index] throws if index falls outside items, so the grid's item count must match
        // this list.
        val item = items[index]
        // Callbacks are remembered per item so cards don't recompose on every pass
        if (poster) VodCard(
            item,
            remember(onOpenItem, item) { OpenVodItem(onOpenItem, item) },
            remember(vm, item) { VodItemAction(vm, item) },
        )
        else TvCard(
            item,
            remember(onOpenItem, item) { OpenTvItem(onOpenItem, item) },
            remember(vm, item) { TvItemAction(vm, item) },
        )
    }
}

private fun OpenVodItem(onOpenItem: (GridItem) -> Unit, item: GridItem): () -> Unit = OpenItemAction(onOpenItem, item)

private fun VodItemAction(vm: ChannelListViewModel, item: GridItem): () -> Unit = ToggleFavoriteAction(vm, item)

/**
 * TV cards get the FromMenu variants of the open and favourite actions, while poster cards get the
 * plain ones.
 */
private fun OpenTvItem(onOpenItem: (GridItem) -> Unit, item: GridItem): () -> Unit = OpenItemFromMenuAction(onOpenItem, item)

private fun TvItemAction(vm: ChannelListViewModel, item: GridItem): () -> Unit = ToggleFavoriteFromMenuAction(vm, item)
