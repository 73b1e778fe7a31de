package com.lanmelia.client.ui.home

/**
 * Adapts a per-item content-type function to an index-based one by looking the item up in the list.
 */
class ItemContentTypeAt<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    /**
     * Index must be in range of items; the returned content type may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
