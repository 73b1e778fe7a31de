/*
 * Turns a per-row content type function into one that takes a list index.
 */
package com.lanmelia.client.ui.channels

import kotlin.jvm.internal.Lambda

class ChannelListItemsContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<CatRow>,
) : Lambda<Any?>(1), (Int) -> Any? {
  override fun invoke(index: Int) = contentType(items[index])
}
