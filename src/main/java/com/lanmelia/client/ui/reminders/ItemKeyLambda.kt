/*
 * Turns a per-item key function into an index lookup over the list.
 */
package com.lanmelia.client.ui.reminders

internal class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
