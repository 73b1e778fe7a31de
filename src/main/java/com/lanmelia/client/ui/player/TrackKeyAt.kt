/*
 * Turns a per-track key function into an index-based lookup over one fixed list.
 */
package com.lanmelia.client.ui.player

private class TrackKeyAt(
    private val key: (Track) -> Any?,
    private val items: List<Track>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
