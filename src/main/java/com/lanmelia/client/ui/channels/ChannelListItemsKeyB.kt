/*
 * Turns a per-item key function into one that takes an index into the grid items.
 */
package com.lanmelia.client.ui.channels

import kotlin.jvm.internal.Lambda

class ChannelListItemsKeyB(
  private val key: (Any?) -> Any,
  private val items: List<GridItem>,
) : Lambda<Any>(1), (Int) -> Any {
  override fun invoke(index: Int) = key(items[index])
}
