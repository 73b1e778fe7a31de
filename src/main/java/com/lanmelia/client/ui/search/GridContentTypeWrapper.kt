package com.lanmelia.client.ui.search

// Aplica `contentType` ao item na posição `idx`.
internal class GridContentTypeWrapper(
    private val contentType: Function1<Any?, Any?>,
    private val items:       List<*>,
) : Function1<Int, Any?> {
    /**
     * The same index-to-item lookup as GridKeyWrapper, yielding the content type.
     */
    override fun invoke(idx: Int): Any? = contentType.invoke(items[idx])
}
