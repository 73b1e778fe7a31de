/*
 * Plays a video intro full screen with ExoPlayer and reports its end once. One player is
 * remembered for the composition, and a DisposableEffect attaches a listener, loads the URL and
 * starts playback, then removes the listener and releases the player when the screen leaves.
 * Playback end, playback error, Back and the OK key all go through one shared guard, so onFinished
 * runs at most once. The Box asks for focus on first composition so its preview key handler
 * receives remote keys.
 */
package com.lanmelia.client.ui.intro

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

/** Intro do primeiro arranque: toca o vídeo do URL e chama onFinished quando acaba, quando falha,
 *  ou quando o utilizador carrega em OK ou Back. */
@Composable
fun IntroScreen(url: String, onFinished: () -> Unit) {
    val context = LocalContext.current
    // The remembered finish keeps the latest onFinished through this state, so a new callback
    // passed on recomposition is the one that gets called.
    val current = rememberUpdatedState(onFinished)
    // Only the first of end, error, OK and Back calls onFinished.
    val finish = remember {
        // The flag lives in the remembered closure, so it survives recomposition and only resets
        // if the screen leaves and is composed again.
        var done = false
        { if (!done) { done = true; current.value() } }
    }
    // Built once per composition and released in onDispose, so the player must not be used after
    // the screen leaves.
    val player = remember { ExoPlayer.Builder(context).build() }
    // Keyed on Unit, so a different url on recomposition does not reload the media.
    DisposableEffect(Unit) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED) finish()
            }

            // Any playback error ends the intro, so a bad or unreachable URL does not block the
            // app.
            override fun onPlayerError(error: PlaybackException) = finish()
        }
        player.addListener(listener)
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        player.playWhenReady = true
        onDispose {
            player.removeListener(listener)
            player.release()
        }
    }
    BackHandler { finish() }
    val focus = remember { FocusRequester() }
    // runCatching absorbs the exception requestFocus can throw when the requester is not yet
    // attached to a node.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .focusRequester(focus)
            .onPreviewKeyEvent {
                // OK (DPAD centre or Enter) skips the intro on key release.
                if (it.type == KeyEventType.KeyUp && (it.key == Key.DirectionCenter || it.key == Key.Enter)) {
                    // Returning true consumes the key, so it does not travel further.
                    finish(); true
                } else false
            }
            .focusable(),
    ) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                PlayerView(ctx).apply {
                    // No playback controls are shown over the intro.
                    useController = false
                    // this.player is the view's property; the right-hand player is the remembered
                    // ExoPlayer.
                    this.player = player
                }
            },
        )
    }
}
