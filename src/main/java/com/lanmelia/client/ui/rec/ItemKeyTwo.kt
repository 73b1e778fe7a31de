/*
 * Maps an index to a key by calling key on items[index].
 */
package com.lanmelia.client.ui.rec

import kotlin.jvm.internal.Lambda

internal class ItemKeyTwo(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : Lambda<Any>(1), (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
