package com.lanmelia.client.ui.home

import com.lanmelia.client.ui.channels.ChannelListViewModel
import com.lanmelia.client.ui.channels.GridItem

/**
 * Toggles the favorite state of the given grid item.
 */
internal class FavoriteToggleMenuAction(
    private val vm: ChannelListViewModel,
    private val item: GridItem
) : () -> Unit {
    /**
     * Each call passes the same captured item to vm.toggleFavorite.
     */
    override fun invoke() { vm.toggleFavorite(item) }
}
