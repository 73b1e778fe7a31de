package com.lanmelia.client.ui.search

// Aplica `key` ao item na posição `idx`.
internal class GridKeyWrapper(
    private val key:   Function1<Any?, Any?>,
    private val items: List<*>,
) : Function1<Int, Any?> {
    /**
     * Maps an index to its item; idx must be within items.
     */
    override fun invoke(idx: Int): Any? = key.invoke(items[idx])
}
