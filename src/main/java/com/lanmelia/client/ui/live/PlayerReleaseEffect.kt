package com.lanmelia.client.ui.live

import androidx.compose.runtime.DisposableEffectResult
import com.lanmelia.client.ui.player.PlayerController

/** Releases the player controller when the effect is disposed. */
class PlayerReleaseEffect(private val ctrl: PlayerController) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change.
     */
    override fun dispose() { ctrl.release() }
}
