/*
 * Turns a per-track content-type function into an index-based lookup over one fixed track list.
 */
package com.lanmelia.client.ui.player

private class TrackContentTypeAt(
    private val contentType: (Track) -> Any?,
    private val items: List<Track>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
