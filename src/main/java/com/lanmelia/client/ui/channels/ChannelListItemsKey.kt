/*
 * Turns a per-row key function into one that takes an index into the category rows.
 */
package com.lanmelia.client.ui.channels

import kotlin.jvm.internal.Lambda

class ChannelListItemsKey(
  private val key: (Any?) -> Any,
  private val items: List<CatRow>,
) : Lambda<Any>(1), (Int) -> Any {
  override fun invoke(index: Int) = key(items[index])
}
