package com.lanmelia.client.ui.live

/** LazyRow key built from the item index and its row. */
class EpgRowKeyFactory(
    private val key: (Int, EpgRow) -> Any,
    private val items: List<EpgRow>,
) : (Int) -> Any {
    /**
     * i must lie within items, and returned keys must be unique.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
