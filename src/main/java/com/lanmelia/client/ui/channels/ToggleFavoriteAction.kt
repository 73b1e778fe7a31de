/*
 * Zero-argument action that asks the view model to toggle favorite for its stored grid item.
 */
package com.lanmelia.client.ui.channels

internal class ToggleFavoriteAction(
  private val vm: ChannelListViewModel,
  private val item: GridItem,
) : () -> Unit {
  override fun invoke() = onInvoke()

  fun onInvoke() {
    vm.toggleFavorite(item)
  }
}
