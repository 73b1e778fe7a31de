/*
 * Maps an index to a key built from that index and the list's grid item at it.
 */
package com.lanmelia.client.ui.home

import com.lanmelia.client.ui.channels.GridItem

private class PosterRowKey(
    private val key: (Int, GridItem) -> Any,
    private val items: List<GridItem>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
