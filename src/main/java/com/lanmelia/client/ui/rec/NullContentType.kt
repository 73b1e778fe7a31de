/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.lanmelia.client.ui.rec

private object NullContentType : (Any?) -> Any? {
    override fun invoke(k: Any?) = null
}
