/*
 * Captures one item with the supplied open callback, forwarding it on each invocation.
 */
package com.lanmelia.client.ui.home

import com.lanmelia.client.ui.channels.GridItem

/**
 * Opens the given grid item.
 */
internal class OpenItemAction(private val onOpenItem: (GridItem) -> Unit, private val item: GridItem) : () -> Unit {
    override fun invoke() { onOpenItem(item) }
}
