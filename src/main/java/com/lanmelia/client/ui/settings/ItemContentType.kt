package com.lanmelia.client.ui.settings

/** Index-based content-type adapter so the lambda gets the item (mirrors [contentType]). */
internal class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? { override fun invoke(index: Int): Any? = contentType(items[index]) }
