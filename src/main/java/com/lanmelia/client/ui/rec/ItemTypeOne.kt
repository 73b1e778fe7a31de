/*
 * Maps a list position to a content type by passing that element to contentType.
 */
package com.lanmelia.client.ui.rec

import kotlin.jvm.internal.Lambda

internal class ItemTypeOne(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
