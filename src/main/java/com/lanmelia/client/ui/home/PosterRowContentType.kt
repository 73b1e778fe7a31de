package com.lanmelia.client.ui.home

// contentType для itemsIndexed в PosterRow — всегда null
internal class PosterRowContentType(private val items: List<com.lanmelia.client.ui.channels.GridItem>) :
    kotlin.jvm.functions.Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Indexing still throws IndexOutOfBoundsException for an index outside items, even though
        // null is returned.
        items[index]
        return null
    }
}
