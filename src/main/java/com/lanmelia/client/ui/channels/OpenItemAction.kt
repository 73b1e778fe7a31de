/*
 * Zero-argument click handler that passes its fixed grid item to onOpenItem.
 */
package com.lanmelia.client.ui.channels

internal class OpenItemAction(
  private val onOpenItem: (GridItem) -> Unit,
  private val item: GridItem,
) : () -> Unit {
  override fun invoke() = onInvoke()

  fun onInvoke() {
    onOpenItem(item)
  }
}
