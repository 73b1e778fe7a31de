/*
 * Maps a list position to a key by applying key to that element.
 */
package com.lanmelia.client.ui.rec

import kotlin.jvm.internal.Lambda

internal class ItemKeyOne(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : Lambda<Any>(1), (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
