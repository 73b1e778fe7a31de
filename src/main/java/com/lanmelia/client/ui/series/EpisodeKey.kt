/*
 * Builds each item key by calling the supplied key function with the index and its row.
 */
package com.lanmelia.client.ui.series

private class EpisodeKey(
    private val key: (Int, EpisodeRow) -> Any,
    private val items: List<EpisodeRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
