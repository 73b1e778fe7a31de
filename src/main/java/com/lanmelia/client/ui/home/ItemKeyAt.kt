package com.lanmelia.client.ui.home

/**
 * Adapts a per-item key function to an index-based one by looking the item up in the list.
 */
class ItemKeyAt(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    /**
     * Index must be in range of items, for example index 2 gives key(items[2]).
     */
    override fun invoke(index: Int): Any = key(items[index])
}
