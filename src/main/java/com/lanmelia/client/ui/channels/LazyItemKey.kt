/*
 * Maps a grid index to the key computed for that item.
 */
package com.lanmelia.client.ui.channels

internal class LazyItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
