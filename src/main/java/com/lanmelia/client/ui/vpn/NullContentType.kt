/*
 * Content-type function that returns null for every item, giving all items one type.
 */
package com.lanmelia.client.ui.vpn

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
