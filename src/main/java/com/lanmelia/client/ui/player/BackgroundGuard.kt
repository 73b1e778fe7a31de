package com.lanmelia.client.ui.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Reage à app ir para segundo plano e voltar. Com [enabled] (ao vivo, rádio) o fluxo é parado ao
 * sair — liberta a ligação ao servidor — e reaberto do vivo ao voltar; sem ele (VOD, gravações)
 * pausa e retoma onde estava, e só se estava a tocar.
 */
@Composable
fun BackgroundGuard(controller: PlayerController, enabled: Boolean) {
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner, controller, enabled) {
        // Only a stop seen by this observer counts, so the ON_START replayed on registration
        // does nothing.
        var stopped = false
        var wasPlaying = false
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> {
                    stopped = true
                    wasPlaying = controller.playing
                    if (enabled) controller.stop() else controller.pause()
                }
                Lifecycle.Event.ON_START -> if (stopped) {
                    stopped = false
                    if (enabled) controller.manualRetry() else if (wasPlaying) controller.resume()
                }
                else -> {}
            }
        }
        owner.lifecycle.addObserver(observer)
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
}
