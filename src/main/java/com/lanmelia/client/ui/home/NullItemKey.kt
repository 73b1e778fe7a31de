package com.lanmelia.client.ui.home

/**
 * Key function that always yields null.
 */
object NullItemKey : (Any?) -> Any? {
    /**
     * The argument is ignored; every input, including null, yields null.
     */
    override fun invoke(item: Any?): Any? = null
}
