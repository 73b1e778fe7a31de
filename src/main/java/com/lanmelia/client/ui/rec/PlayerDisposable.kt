/*
 * Releases the held PlayerController when Compose disposes of the effect that returned this
 * result.
 */
package com.lanmelia.client.ui.rec

import androidx.compose.runtime.DisposableEffectResult
import com.lanmelia.client.ui.player.PlayerController

internal class PlayerDisposable(private val ctrl: PlayerController) : DisposableEffectResult {
    override fun dispose() {
        ctrl.release()
    }
}
