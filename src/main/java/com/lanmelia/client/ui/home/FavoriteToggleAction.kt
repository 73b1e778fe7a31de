/*
 * Binds one grid item to the view model's favorite toggle as a no-argument callback.
 */
package com.lanmelia.client.ui.home

import com.lanmelia.client.ui.channels.ChannelListViewModel
import com.lanmelia.client.ui.channels.GridItem

internal class FavoriteToggleAction(private val vm: ChannelListViewModel, private val item: GridItem) : () -> Unit {
    override fun invoke() { vm.toggleFavorite(item) }
}
