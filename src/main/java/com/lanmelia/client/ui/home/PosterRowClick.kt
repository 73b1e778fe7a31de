/*
 * Binds one grid item to a click callback, giving a no-argument handler.
 */
package com.lanmelia.client.ui.home

import com.lanmelia.client.ui.channels.GridItem

private class PosterRowClick(
    private val onClick: (GridItem) -> Unit,
    private val item: GridItem,
) : () -> Unit {
    override fun invoke() = onClick(item)
}
