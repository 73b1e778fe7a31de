package com.lanmelia.client.ui.reminders

// Default content type for lazy list items: always null.
internal object NullItemContentType : (Any?) -> Nothing? {
    /**
     * Ignores the item, so every item shares the same null content type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
