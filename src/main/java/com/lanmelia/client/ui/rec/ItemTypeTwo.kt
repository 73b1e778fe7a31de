/*
 * Maps an index to a content type by calling contentType on items[index].
 */
package com.lanmelia.client.ui.rec

import kotlin.jvm.internal.Lambda

internal class ItemTypeTwo(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
