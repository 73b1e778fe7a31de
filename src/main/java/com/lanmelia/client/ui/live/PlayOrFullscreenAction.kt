package com.lanmelia.client.ui.live

import androidx.compose.runtime.MutableState

/** On click: enters fullscreen for the current channel, otherwise plays the channel. */
internal class PlayOrFullscreenAction(
    private val cur: Boolean,
    private val vm: LivePlayerViewModel,
    private val i: Int,
    private val fullscreen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Clicking the current channel goes fullscreen; any other index is passed to play.
        if (cur) fullscreen.value = true
        else vm.play(i)
    }
}
