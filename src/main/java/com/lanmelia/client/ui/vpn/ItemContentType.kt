package com.lanmelia.client.ui.vpn

/** Content-type per la recycling pool: stesso tipo -> riusa la composition */
internal class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Resolves the position in the captured list, then applies the caller's content-type function.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
