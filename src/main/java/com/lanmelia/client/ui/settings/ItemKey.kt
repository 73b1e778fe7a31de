package com.lanmelia.client.ui.settings

/** Index-based key adapter so the key lambda gets the item. */
internal class ItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any { override fun invoke(index: Int): Any = key(items[index]) }
