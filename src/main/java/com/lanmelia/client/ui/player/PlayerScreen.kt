/*
 * Plays the current PlayQueue entry through a PlayerController built for the given engine, and
 * draws status text, controls and track dialogs over its surface. A local index starts from
 * PlayQueue.index, and each change of it relaunches the effect that starts playback. A loop polls
 * the controller every 500 ms, seeks once to a saved position, and then stores the position while
 * playing. Each interaction bumps a counter that restarts the hide timer, and the controller is
 * released when the screen leaves composition.
 */
package com.lanmelia.client.ui.player

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanmelia.client.data.local.Prefs
import com.lanmelia.client.ui.common.KeepScreenOn
import com.lanmelia.client.ui.common.QText
import com.lanmelia.client.ui.theme.orHighlight
import kotlinx.coroutines.delay

/** Player partilhado: overlay com controles (auto-oculta), faixas e resume. */
@Composable
fun PlayerScreen(engine: String, onBack: () -> Unit) {
    val context = LocalContext.current
    // remember has no key, so the same controller survives recompositions and is not rebuilt if
    // engine changes.
    val player = remember { PlayerController.create(context, engine) }
    BackgroundGuard(player, false)
    DisposableEffect(Unit) {
        onDispose { player.release() }
    }
    KeepScreenOn()

    // índice como estado local: avança na fila sem voltar à grelha
    var index by remember { mutableIntStateOf(PlayQueue.index) }
    // Both values are re-read on every recomposition; getOrNull gives null past the end, so the
    // last entry has no next and an empty queue shows no controls.
    val item = PlayQueue.items.getOrNull(index)
    val next = PlayQueue.items.getOrNull(index + 1)

    var resumed by remember { mutableStateOf(false) }
    LaunchedEffect(index) {
        // Clearing the flag lets the tick loop run the one-time resume seek again for the new
        // item.
        resumed = false
        item?.let { player.play(it.url) }
    }
    // tick de posição p/ progresso e persistência do resume
    LaunchedEffect(Unit) {
        while (true) {
            player.tick()
            // The loop is keyed on Unit and never restarts, so it reads the current index state on
            // each pass instead of a captured item.
            val current = PlayQueue.items.getOrNull(index)
            // Falls back to the url when the item has no resumeKey.
            val pk = current?.resumeKey ?: current?.url
            if (pk != null && player.durationMs > 0) {
                if (!resumed) {
                    resumed = true
                    val saved = Prefs.resumePos(context, pk)
                    // With a duration of 3 600 000 ms, a saved 45 000 is restored, 20 000 is
                    // ignored (under 30 s), and 3 550 000 is ignored (past 3 540 000, inside the
                    // last minute).
                    if (saved > 30_000L && saved < player.durationMs - 60_000) player.seekTo(saved)
                } else if (player.playing) {
                    // Saving only while playing means the first pass with a known duration only
                    // seeks, and pausing keeps the last saved position.
                    Prefs.setResumePos(context, pk, player.positionMs, player.durationMs)
                }
            }
            delay(500)
        }
    }

    var visible by remember { mutableStateOf(true) }
    var interact by remember { mutableIntStateOf(0) }
    var showAudio by remember { mutableStateOf(false) }
    var showSubs by remember { mutableStateOf(false) }
    var promptNext by remember { mutableStateOf(false) }

    // auto-oculta (8 s), reinicia a cada interação
    LaunchedEffect(interact) {
        delay(8000)
        // While a track dialog is open the controls stay up; closing it calls poke, which starts a
        // fresh timer.
        if (!showAudio && !showSubs) visible = false
    }

    // próximo episódio: parado a menos de 2 s do fim, com item seguinte na fila
    LaunchedEffect(player.positionMs, player.durationMs, player.playing) {
        val dur = player.durationMs
        // Example: with a duration of 1 500 000 ms, stopping at 1 498 500 (at or past 1 498 000)
        // while not buffering raises the prompt.
        if (next != null && dur > 0 && !player.playing && !player.buffering && player.positionMs >= dur - 2000) {
            promptNext = true
        }
    }

    // Incrementing interact relaunches the keyed hide effect, so every poke restarts the 8 s
    // countdown.
    fun poke() { visible = true; interact++ }

    BackHandler {
        // The first back press only hides the controls; leaving needs a press while they are
        // hidden.
        if (visible) visible = false else onBack()
    }

    Box(Modifier
        .fillMaxSize()
        .background(Color.Black), contentAlignment = Alignment.TopStart) {
        // Later children stack on top, so the controls drawn after the tap layer get their own
        // clicks first.
        player.Surface(Modifier.fillMaxSize())
        // camada de toque
        Box(
            Modifier
                .fillMaxSize()
                .clickable {
                    // While an error shows, a tap retries instead of toggling the controls.
                    if (player.error != null) player.manualRetry()
                    else if (visible) visible = false else poke()
                }
        )

        if (player.buffering) {
            CircularProgressIndicator(
                Modifier.align(Alignment.Center),
                color = orHighlight,
            )
        }
        if (player.reconnecting) {
            // Offset 90 dp below the centre so it sits under the buffering spinner.
            QText("A voltar a ligar…", Modifier
                .align(Alignment.Center)
                .padding(top = 90.dp)
                .background(Color(0xBF000000))
                .padding(horizontal = 14.dp, vertical = 8.dp),
                fontSize = 16.sp)
        }
        player.error?.let {
            QText(
                "Não foi possível reproduzir ($it)\nPrime OK para tentar novamente",
                Modifier
                    .align(Alignment.Center)
                    .background(Color(0xBF000000))
                    .padding(12.dp),
                fontSize = 16.sp,
                align = TextAlign.Center,
            )
        }

        if (visible && item != null) {
            MediaControlBar(
                ctrl = player,
                imageUrl = item.icon,
                title = item.title,
                subtitle = item.subtitle,
                extra = next?.let { "A seguir: ${it.title}" },
                modifier = Modifier.align(Alignment.BottomCenter),
                onBack = onBack,
                onAudio = { showAudio = true; poke() },
                onSubs = { showSubs = true; poke() },
                onNext = { if (next != null) index++ },
            )
        }
        // prompt de próximo episódio
        if (promptNext && next != null) {
            // Accepting hides the prompt, advances index and writes it back to PlayQueue.index;
            // the index change restarts playback and the resume check.
            NextEpisodePanel(
                title = next.title,
                onBack = onBack,
                onPlay = { promptNext = false; index++; PlayQueue.index = index },
                modifier = Modifier.align(Alignment.Center),
            )
        }

        if (showAudio) {
            TrackPickerDialog(
                title = "Faixa de áudio",
                tracks = player.audioTracks,
                onPick = player::selectAudio,
                onDismiss = { showAudio = false; poke() },
            )
        }
        if (showSubs) {
            // Unlike the audio picker, this dialog also offers onOff, which passes null to turn
            // subtitles off.
            TrackPickerDialog(
                title = "Legendas",
                tracks = player.subTracks,
                onPick = { player.selectSub(it) },
                onOff = { player.selectSub(null) },
                onDismiss = { showSubs = false; poke() },
            )
        }
    }
}
