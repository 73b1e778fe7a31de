/*
 * Stateless function object that returns null for any item it is given.
 */
package com.lanmelia.client.ui.channels

import kotlin.jvm.internal.Lambda

object ChannelListItemsNullKeyB : Lambda<Void?>(1), (Any?) -> Void? {
  override fun invoke(item: Any?): Void? = null
}
