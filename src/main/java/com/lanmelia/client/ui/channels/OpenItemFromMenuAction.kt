/*
 * Zero-argument action that forwards the grid item captured at construction to onOpenItem.
 */
package com.lanmelia.client.ui.channels

internal class OpenItemFromMenuAction(
  private val onOpenItem: (GridItem) -> Unit,
  private val item: GridItem,
) : () -> Unit {
  override fun invoke() = onInvoke()

  fun onInvoke() {
    onOpenItem(item)
  }
}
