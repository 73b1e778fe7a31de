/*
 * Adapts an item-key function to index-based lookup over a fixed list.
 */
package com.lanmelia.client.ui.home

private class ItemKeyByIndex<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
