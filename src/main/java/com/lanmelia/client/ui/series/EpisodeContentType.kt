/*
 * Gives a content type for each episode row index, always null.
 */
package com.lanmelia.client.ui.series

private class EpisodeContentType(private val items: List<EpisodeRow>) : (Int) -> Any? {
    @Suppress("UNUSED_VARIABLE")
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return null
    }
}
