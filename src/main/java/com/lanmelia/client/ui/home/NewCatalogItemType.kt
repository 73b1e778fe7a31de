package com.lanmelia.client.ui.home

// Items have no content type; the item is still looked up, so a bad index fails here.
class NewCatalogItemType<T>(private val items: List<T>) : kotlin.jvm.functions.Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        this.items[index]
        // Every index yields the same null, so all items share one type.
        return null
    }
}
