/*
 * Maps a grid index to the content type its item reports.
 */
package com.lanmelia.client.ui.channels

internal class LazyItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
