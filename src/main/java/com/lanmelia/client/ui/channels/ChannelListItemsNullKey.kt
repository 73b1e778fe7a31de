/*
 * Key function that ignores its item and always returns null.
 */
package com.lanmelia.client.ui.channels

import kotlin.jvm.internal.Lambda

object ChannelListItemsNullKey : Lambda<Void?>(1), (Any?) -> Void? {
  override fun invoke(item: Any?): Void? = null
}
