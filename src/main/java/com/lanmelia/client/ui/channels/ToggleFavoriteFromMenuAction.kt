/*
 * Parameterless callback that calls vm.toggleFavorite with the grid item fixed at construction.
 */
package com.lanmelia.client.ui.channels

internal class ToggleFavoriteFromMenuAction(
  private val vm: ChannelListViewModel,
  private val item: GridItem,
) : () -> Unit {
  override fun invoke() = onInvoke()

  fun onInvoke() {
    vm.toggleFavorite(item)
  }
}
