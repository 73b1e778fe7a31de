/*
 * Gives every list index a null content type after indexing items.
 */
package com.lanmelia.client.ui.live

class EpgRowHeaderNullContentType<T>(private val items: List<T>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? { items[i]; return null }
}
