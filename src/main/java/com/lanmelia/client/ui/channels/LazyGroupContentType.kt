/*
 * Maps a grid index to the content type of that item.
 */
package com.lanmelia.client.ui.channels

internal class LazyGroupContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
