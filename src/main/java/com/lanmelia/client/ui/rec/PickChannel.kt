/*
 * Calls onPick with the captured stream each time it runs. ChannelItem remembers one per row.
 */
package com.lanmelia.client.ui.rec

import com.lanmelia.client.data.xtream.LiveStream

internal class PickChannel(
    private val onPick: (LiveStream) -> Unit,
    private val stream: LiveStream
) : () -> Unit {
    override fun invoke() {
        onPick(stream)
    }
}
