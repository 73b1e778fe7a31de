package com.lanmelia.client.ui.settings

/** Default content type for grid items: every item has a null content type. */
internal object DefaultContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
