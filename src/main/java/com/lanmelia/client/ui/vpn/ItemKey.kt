package com.lanmelia.client.ui.vpn

/** Key per la id di un item della lista: stabile per elemento */
internal class ItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Looks up the item by position in the captured list; an index outside it throws.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
