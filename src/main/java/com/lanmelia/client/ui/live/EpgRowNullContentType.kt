package com.lanmelia.client.ui.live

/** EPG content type — always uniform null for this list. */
class EpgRowNullContentType(private val items: List<EpgRow>) : (Int) -> Any? {
    /**
     * items[i] still throws on a bad index; null shares one content type.
     */
    override fun invoke(i: Int): Any? { items[i]; return null }
}
