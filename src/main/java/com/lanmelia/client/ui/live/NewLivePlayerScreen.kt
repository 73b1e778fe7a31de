/*
 * Shows live TV as a 300dp channel list on the left, the video at the top right and a programme
 * guide strip below it, with a fullscreen mode that has its own overlay and a scrolling
 * announcement footer. Channel, category and guide data come from the view model's state, and
 * screen actions call back into the view model (prev, next, play, category arrows, favourite). A
 * single remembered player controller plays whatever playUrl the state holds, is ticked every 500
 * ms, and is released when the screen leaves composition. Local flags (fullscreen, overlay, the
 * two dialog flags) decide which layout is drawn, what the D-pad does and what Back does. The
 * pokeTick counter restarts the overlay's 10 s auto-hide timer each time it changes.
 */
package com.lanmelia.client.ui.live

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanmelia.client.R
import com.lanmelia.client.Services
import com.lanmelia.client.data.local.Prefs
import com.lanmelia.client.data.rec.RecordingService
import com.lanmelia.client.data.rec.RecordingState
import com.lanmelia.client.ui.common.IconBtn
import com.lanmelia.client.ui.common.KeepScreenOn
import com.lanmelia.client.ui.common.QText
import com.lanmelia.client.ui.common.tvFocus
import com.lanmelia.client.ui.player.BackgroundGuard
import com.lanmelia.client.ui.player.MediaControlBar
import com.lanmelia.client.ui.player.PlayerController
import com.lanmelia.client.ui.player.TrackPickerDialog
import kotlinx.coroutines.delay

/* Design tokens. */
private val Base        = Color(0xFF04060E)
/**
 * Internal visibility lets other files in this module reuse these colour tokens; the private ones
 * are used only on this screen.
 */
internal val Teal        = Color(0xFF35C7D6)
internal val TealText    = Color(0xFF7FE7F0)
private val HeaderTeal  = Color(0x5912727E)
internal val Muted       = Color(0xFF7E93A8)

/*
 * Live: lista de canais à esquerda (300dp), vídeo no topo à direita e EPG
 * por baixo do vídeo. OK no vídeo passa a fullscreen; Back volta ao layout
 * normal (ou fecha o overlay do fullscreen, se estiver aberto).
 */

@Composable
fun NewLivePlayerScreen(
    vm: LivePlayerViewModel,
    /** Aviso a mostrar em rodapé no fullscreen. null = não há. */
    announcement: String?,
    onBack: () -> Unit,
    /** 0 = sem tempo de aparecer/sumir: mostra sempre. */
    annDisappearMs: Long = 0L,
    annIntervalMs: Long = 0L,
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so state
    // updates pause while the screen is in the background.
    val state by vm.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // The engine preference is read on every recomposition, but only the first value reaches the
    // controller. The remember below has no keys, so changing the preference does not rebuild a
    // controller that is already on screen.
    val engine = Prefs.playerLive(context)
    // Exactly one controller exists for as long as this composable stays in composition; the
    // DisposableEffect below releases it when the composable leaves.
    val controller = remember { PlayerController.create(context, engine, true) }
    BackgroundGuard(controller, true)
    // Keyed on Unit, so onDispose runs once, when the screen leaves composition, and never between
    // recompositions.
    DisposableEffect(Unit) { onDispose { controller.release() } }
    KeepScreenOn()

    // arranca o canal sempre que o URL muda
    LaunchedEffect(state.playUrl) {
        // The effect restarts only when playUrl changes, so recompositions with the same URL do
        // not restart playback. A blank URL (for example while no channel is chosen) starts
        // nothing.
        if (state.playUrl.isNotBlank()) controller.play(state.playUrl)
    }

    // tick do controlador a cada 500 ms, na thread de UI
    LaunchedEffect(Unit) { while (true) { controller.tick(); delay(500) } }

    // Aparecer/sumir do aviso; recomeça o ciclo a cada aviso novo.
    var annVisible by remember(announcement) { mutableStateOf(announcement != null) }
    // remember(announcement) above resets annVisible whenever the text changes, and this effect
    // restarts the show/hide cycle for the new text. A null announcement leaves the cycle idle.
    LaunchedEffect(announcement, annDisappearMs, annIntervalMs) {
        if (announcement == null) return@LaunchedEffect
        annVisible = true
        if (annDisappearMs <= 0L) return@LaunchedEffect
        // With annDisappearMs = 5000 and annIntervalMs = 20000 the footer shows for 5 s, hides for
        // 20 s, then repeats. With an interval of 0 it hides once after 5 s and stays hidden until
        // the announcement changes. A disappear time of 0 or less returns above, so the footer
        // stays visible.
        while (true) { delay(annDisappearMs); annVisible = false; if (annIntervalMs <= 0L) break; delay(annIntervalMs); annVisible = true }
    }

    // estado do ecrã
    var fullscreen by remember { mutableStateOf(false) }
    // The overlay is only drawn in fullscreen, but poke() can set it true in either layout.
    var overlay by remember { mutableStateOf(false) }
    // Only a counter; each increment restarts the auto-hide LaunchedEffect keyed on it.
    var pokeTick by remember { mutableIntStateOf(0) }
    var showAudio by remember { mutableStateOf(false) }
    var showSub   by remember { mutableStateOf(false) }
    val videoFocus = remember { FocusRequester() }
    val fsFocus    = remember { FocusRequester() }
    // Shows the fullscreen overlay and restarts its 10 s auto-hide countdown.
    fun poke() { overlay = true; pokeTick++ }

    // agarra o foco no contentor do modo activo (para o D-pad chegar)
    LaunchedEffect(fullscreen) { runCatching { (if (fullscreen) fsFocus else videoFocus).requestFocus() } }

    // overlay do fullscreen: auto-esconde 10s, a não ser que um diálogo esteja aberto
    LaunchedEffect(pokeTick) {
        // A new pokeTick cancels the pending delay, so the overlay hides 10 s after the last poke.
        // If a track dialog is still open when the time runs out, the overlay stays until the next
        // poke, and both dialogs poke when they are dismissed.
        delay(10_000)
        if (!showAudio && !showSub) overlay = false
    }

    // The order of the branches matters. Back first closes the fullscreen overlay, then leaves
    // fullscreen, and only in the normal layout hands control to onBack.
    BackHandler {
        when {
            fullscreen && overlay -> overlay = false
            fullscreen            -> fullscreen = false   // Back diminui para o 16:9
            else                  -> onBack()
        }
    }

    // getOrNull gives null for an index of -1 or an empty list. The title then becomes "" and the
    // record pill is hidden.
    val cur = state.channels.getOrNull(state.index)
    // The first guide entry flagged isNow feeds the overlay text, the line under the title and the
    // line under the selected channel.
    val now = state.epg.firstOrNull { it.isNow }
    val curTitle = cur?.title ?: ""
    val curCat   = state.catName
    val icon     = cur?.icon

    // Children of this Box are drawn in order, so the video surface sits at the bottom and the
    // track dialogs at the end sit on top of everything.
    Box(Modifier.fillMaxSize().background(Base)) {

        // ── Superfície ────────────────────────────────────────────────
        val surfaceMod = if (fullscreen) Modifier.fillMaxSize()
            else Modifier.align(Alignment.TopStart)
                .padding(start = 300.dp).fillMaxWidth().height(430.dp)
                .background(Color.Black)
        // In the normal layout the surface has the same bounds as the focusable video Box drawn
        // over it, which gives the focus ring and click handling for the picture.
        controller.Surface(surfaceMod)

        if (fullscreen) {
            // D-pad em fullscreen: cima/baixo = canal (só sem overlay nem diálogos)
            Box(Modifier.fillMaxSize()
                .focusRequester(fsFocus)
                .onPreviewKeyEvent { ke ->
                    if (ke.type == KeyEventType.KeyDown && !overlay && !showAudio && !showSub) {
                        // Up and Down are consumed here only while the overlay is hidden and no
                        // dialog is open. With the overlay up, they pass through so focus can move
                        // between the overlay's controls.
                        when (ke.key) {
                            Key.DirectionUp -> { vm.prev(); true }
                            Key.DirectionDown -> { vm.next(); true }
                            else -> false
                        }
                    } else false
                }
                .clickable {
                // A click (OK) retries playback first when there is an error. Otherwise it toggles
                // the overlay, and showing it also restarts the hide timer.
                if (controller.error != null) controller.manualRetry()
                else if (overlay) overlay = false else poke()
            })
            // The spinner and the reconnect notice can appear together; the notice's 80dp top
            // padding keeps it below the centred spinner.
            if (controller.buffering) CircularProgressIndicator(Modifier.align(Alignment.Center), color = Teal)
            if (controller.reconnecting) {
                QText("A voltar a ligar…", Modifier.align(Alignment.Center).padding(top = 80.dp)
                    .background(Color(0xBF000000)).padding(horizontal = 14.dp, vertical = 8.dp), fontSize = 16.sp)
            }
            controller.error?.let { err ->
                QText("Não foi possível reproduzir ($err)\nPrime OK para tentar novamente",
                    Modifier.align(Alignment.Center).background(Color(0xBF000000)).padding(12.dp),
                    fontSize = 15.sp, textAlign = TextAlign.Center)
            }
            // The overlay and the announcement footer exclude each other, so the footer only shows
            // while the overlay is hidden.
            if (overlay) {
                // sobe/desce canal em fullscreen
                Column(Modifier.align(Alignment.CenterEnd).padding(end = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Each arrow also pokes, so changing channel from the overlay keeps it open
                    // for another 10 s.
                    ChArrow(R.drawable.up_arrow) { vm.prev(); poke() }
                    ChArrow(R.drawable.down_arrow) { vm.next(); poke() }
                }
                // The programme line is "time  title" for the current programme. The description
                // is passed as null when it is blank, and both are null when no programme is
                // flagged now.
                MediaControlBar(
                    controller, icon, curTitle, now?.let { "${it.time}  ${it.title}" }, now?.desc?.takeIf { it.isNotBlank() },
                    Modifier.align(Alignment.BottomCenter), isLive = true,
                    onBack = { fullscreen = false }, // volta ao layout normal
                    onAudio = { showAudio = true; poke() },
                    onSubs = { showSub = true; poke() },
                    onFavorite = { vm.toggleFavorite(); poke() },
                )
            } else if (announcement != null && annVisible) {
                // aviso em rodapé, a deslizar
                Row(Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(65.dp)
                    .background(Color(0xD00C0C0C)), verticalAlignment = Alignment.CenterVertically) {
                    // The logo sits at the left edge, and the text's 110dp start padding places
                    // the scrolling announcement clear of it.
                    Image(painter = painterResource(R.drawable.logo), contentDescription = null,
                        modifier = Modifier.size(70.dp).padding(8.dp), contentScale = ContentScale.Fit)
                    // With iterations set to Int.MAX_VALUE the marquee keeps scrolling for as long
                    // as the footer is shown.
                    QText(announcement, Modifier.padding(start = 110.dp)
                        .basicMarquee(iterations = Int.MAX_VALUE), fontSize = 30.sp, maxLines = 1)
                }
            }
        } else {
            // This Box is the focus target requested in the normal layout, so the D-pad has a
            // starting point on the video.
            Box(Modifier.align(Alignment.TopStart).padding(start = 300.dp)
                .fillMaxWidth().height(430.dp)
                .focusRequester(videoFocus)
                .tvFocus(RoundedCornerShape(4.dp), scale = 1f)
                .clickable {
                    // OK on the video retries playback after an error instead of entering
                    // fullscreen.
                    if (controller.error != null) controller.manualRetry() else fullscreen = true
                }) {
                if (controller.buffering) CircularProgressIndicator(Modifier.align(Alignment.Center), color = Teal)
                if (controller.reconnecting) {
                    QText("A voltar a ligar…", Modifier.align(Alignment.Center).padding(top = 80.dp)
                        .background(Color(0xBF000000)).padding(horizontal = 14.dp, vertical = 8.dp), fontSize = 16.sp)
                }
                controller.error?.let { err ->
                    QText("Não foi possível reproduzir ($err)\nPrime OK para tentar novamente",
                        Modifier.align(Alignment.Center).background(Color(0xBF000000)).padding(12.dp),
                        fontSize = 15.sp, textAlign = TextAlign.Center)
                }
            }
            // faixa por baixo do vídeo: canal actual, programa de agora e EPG (com fade)
            Box(Modifier.align(Alignment.BottomStart).padding(start = 300.dp)
                .fillMaxWidth().height(260.dp)
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xF204060E), Base)))) {
                // Arrangement.Bottom anchors the title row and guide to the bottom of the 260dp
                // strip, so the gradient's transparent top stays over the video.
                Column(Modifier.fillMaxSize().padding(start = 32.dp, top = 26.dp, end = 20.dp, bottom = 22.dp),
                    verticalArrangement = Arrangement.Bottom) {
                    // nome + programa de agora + botão GRAVAR
                    val recording by RecordingState.recording.collectAsStateWithLifecycle()
                    // Name on the left, current programme after it, and the Spacer pushes the
                    // record pill to the right edge.
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        QText(curTitle, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        val nowPrefix = stringResource(R.string.now_prefix)
                        QText(
                            if (now != null) "  ·  $nowPrefix ${now.title}" else "",
                            color = Muted, fontSize = 13.sp, maxLines = 1)
                        Spacer(Modifier.weight(1f))
                        val cfg = Services.config
                        // The pill appears only when the config is present with showRecord set, a
                        // current channel exists and the URL is not blank. The click uses the URL
                        // and title current when it fires.
                        if (cfg?.showRecord == true && cur != null && state.playUrl.isNotBlank()) {
                            // liga/desliga a gravação do canal actual
                            RecPill(
                                recording = recording,
                                onClick = {
                                    if (recording) RecordingService.stop(context)
                                    else RecordingService.start(context, state.playUrl, cur.title)
                                },
                            )
                        }
                    }
                    Spacer(Modifier.height(14.dp))
                    // EPG horizontal em miniatura
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Every guide entry is a 360dp card; the one flagged isNow gets a thicker
                        // teal border and a tinted background.
                        itemsIndexed(state.epg) { _, p ->
                            val highlight = p.isNow
                            Column(Modifier.width(360.dp)
                                .border(if (highlight) 2.dp else 1.dp, if (highlight) TealText else Color(0x60FFFFFF),
                                    RoundedCornerShape(4.dp))
                                .background(if (highlight) Color(0x66094251) else Color(0x4D000000))
                                .padding(12.dp)) {
                                // The current programme puts its title on the first line next to
                                // the time and its description below; other programmes show only the
                                // time there and their title below.
                                QText(if (highlight) "${p.time}  ${p.title}" else p.time, maxLines = 1, fontSize = 11.5.sp)
                                // The current programme shows its description in up to four lines
                                // here; other programmes show their title.
                                QText(if (highlight) p.desc else p.title, maxLines = 4, fontSize = 10.5.sp)
                            }
                        }
                    }
                }
            }

            // ── Lista de canais ───────────────────────────────────────
            Column(Modifier.align(Alignment.TopStart).width(300.dp).fillMaxHeight().background(Color(0xDB04060E)).onPreviewKeyEvent { ke ->
                // com um diálogo aberto a tecla é dele; senão cima/baixo muda de canal
                if (showAudio || showSub) return@onPreviewKeyEvent false
                // Preview handlers see keys before focused children. So with no dialog open, Up
                // and Down change channel through the view model instead of moving focus between
                // the header and the rows. Key-up events pass through unhandled.
                if (ke.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when (ke.key) {
                    Key.DirectionUp -> { vm.prev(); true }
                    Key.DirectionDown -> { vm.next(); true }
                    else -> false
                }
            }) {
                // setas de categoria, acima da lista de canais
                Row(Modifier.fillMaxWidth().height(58.dp).background(HeaderTeal),
                    verticalAlignment = Alignment.CenterVertically) {
                    // The category arrows call the view model. The channel list and index that
                    // come back through state then drive the scroll effect below.
                    IconBtn(R.drawable.left_arrow, 44.dp, { vm.prevCat() })
                    QText(curCat, Modifier.weight(1f), fontSize = 14.sp, maxLines = 1,
                        fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                    IconBtn(R.drawable.right_arrow, 44.dp, { vm.nextCat() })
                }
                // mantém o canal actual visível, com dois canais acima
                val listState = rememberLazyListState()
                // Keyed on index and list size, so it also runs after a category switch loads a
                // new list. For index 5 it scrolls to item 3, for index 1 to item 0. An empty list
                // or a negative index is skipped.
                LaunchedEffect(state.index, state.channels.size) {
                    if (state.channels.isNotEmpty() && state.index >= 0) {
                        val target = (state.index - 2).coerceAtLeast(0)
                        listState.scrollToItem(target)
                    }
                }
                LazyColumn(Modifier.fillMaxSize().background(Color(0xDB04060E)),
                    state = listState) {
                    // Channel ids are used as LazyColumn keys, which must be unique within the
                    // list. They also keep each row's remembered focus flag tied to its channel.
                    itemsIndexed(state.channels, key = { _, c -> c.id }) { i, c ->
                        val sel = i == state.index
                        // Tracks focus so a focused row gets white text like the selected one;
                        // other rows use teal text.
                        var focused by remember { mutableStateOf(false) }
                        // Clicking the selected row enters fullscreen; clicking any other row asks
                        // the view model to play that index.
                        Row(Modifier.fillMaxWidth().height(80.dp)
                            .background(if (sel) HeaderTeal else Color.Transparent)
                            .onFocusChanged { focused = it.isFocused }
                            .tvFocus(RoundedCornerShape(4.dp))
                            .clickable { if (sel) fullscreen = true else vm.play(i) },
                            verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f).padding(horizontal = 16.dp)) {
                                QText(c.title, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                                    maxLines = 2, color = if (sel || focused) Color.White else TealText)
                                // The current programme title appears only under the selected
                                // channel.
                                if (sel && now != null) {
                                    QText(now.title, color = Muted, fontSize = 10.sp, maxLines = 1)
                                }
                            }
                        }
                    }
                }
            }
        }

        // ── Diálogos de faixas ────────────────────────────────────────────
        if (showAudio) TrackPickerDialog(
            title = stringResource(R.string.audio_track), tracks = controller.audioTracks,
            onPick = controller::selectAudio, onDismiss = { showAudio = false; poke() })
        // Both track dialogs are drawn last, over either layout. While one is open, the key
        // handlers above step aside. Each dismissal also pokes the overlay, and the subtitle
        // dialog's onOff clears the subtitle by passing null.
        if (showSub) TrackPickerDialog(
            title = stringResource(R.string.subtitles), tracks = controller.subTracks,
            onPick = { controller.selectSub(it) }, onOff = { controller.selectSub(null) },
            onDismiss = { showSub = false; poke() })
    }
}

/**
 * A 50×100dp rounded, clickable tile with the given drawable centred at 30dp, used for the
 * fullscreen channel up/down arrows.
 */
@Composable
private fun ChArrow(icon: Int, onClick: () -> Unit) {
    Box(Modifier.size(50.dp, 100.dp).clip(RoundedCornerShape(10.dp))
        .background(Color(0xCC0589B5)).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        Image(painter = painterResource(icon), contentDescription = null, modifier = Modifier.size(30.dp))
    }
}

/**
 * A rounded toggle pill whose colours and label follow the recording flag: solid red with white
 * text while recording, a faint red tint otherwise.
 */
@Composable
private fun RecPill(recording: Boolean, onClick: () -> Unit) {
    val bg = if (recording) Color(0xFFEB3B3B) else Color(0x33FF5A5A)
    val fg = if (recording) Color.White else Color(0xFFFF8A8A)
    Row(
        modifier = Modifier.clip(RoundedCornerShape(999.dp)).background(bg)
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 999dp corner radius on a 9dp box makes it a full circle, the record dot.
        Box(Modifier.size(9.dp).clip(RoundedCornerShape(999.dp))
            .background(if (recording) Color.White else Color(0xFFFF5A5A)))
        // The two leading spaces act as the gap between the dot and the label.
        QText(
            "  " + stringResource(if (recording) R.string.rec_stop else R.string.rec_start),
            color = fg, fontSize = 13.sp, fontWeight = FontWeight.Bold,
        )
    }
}
