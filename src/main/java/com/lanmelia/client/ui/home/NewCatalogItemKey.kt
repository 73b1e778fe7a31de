package com.lanmelia.client.ui.home

// Resolves the grid key of the item at a given index.
class NewCatalogItemKey<T>(
    private val key: kotlin.jvm.functions.Function2<Int, T, Any>,
    private val items: List<T>,
) : kotlin.jvm.functions.Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        // Both index and item go to key, and an index outside items throws.
        return this.key.invoke(index, this.items[index])
    }
}
