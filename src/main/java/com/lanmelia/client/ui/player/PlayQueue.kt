/*
 * Process-wide singleton holding the current queue items and position; set replaces both together.
 */
package com.lanmelia.client.ui.player

object PlayQueue {
    var items: List<QueueItem> = emptyList()
    var index: Int = 0
    fun set(items: List<QueueItem>, index: Int) {
        this.items = items
        this.index = index
    }
}
