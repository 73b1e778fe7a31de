/*
 * Key function that returns null for every item it is given.
 */
package com.lanmelia.client.ui.channels

internal object LazyItemNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
