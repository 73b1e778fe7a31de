package com.lanmelia.client.ui.home

import com.lanmelia.client.ui.channels.GridItem

/**
 * Click handler that opens the given grid item.
 */
internal class OpenItemClickAction(private val onOpenItem: (GridItem) -> Unit, private val item: GridItem) : () -> Unit {
    /**
     * Expression body; the result is whatever onOpenItem returns, which is Unit.
     */
    override fun invoke() = onOpenItem(item)
}
