/*
 * Implements the recordings screen, which has three tabs: finished recordings, scheduled or
 * running ones, and a form that adds a new schedule. RecordingsScreen keeps all screen state in
 * remembered holders. It polls RecDb off the main thread for the list that matches the current
 * tab, and layers a detail dialog, a removal confirmation, a folder picker and a full-screen
 * player over that list. ScheduleForm builds a start time and duration with Stepper rows and takes
 * the channel from ChannelPicker. It then inserts a SCHEDULED row and asks RecordingService to
 * watch, while RecPlayer plays a finished file through PlayerController with controls that hide
 * themselves.
 */
package com.lanmelia.client.ui.rec

import android.content.Context
import android.net.Uri
import android.os.StatFs
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanmelia.client.R
import com.lanmelia.client.data.local.Prefs
import com.lanmelia.client.data.rec.Rec
import com.lanmelia.client.data.rec.RecDb
import com.lanmelia.client.data.rec.Recorder
import com.lanmelia.client.data.rec.RecordingService
import com.lanmelia.client.data.xtream.Category
import com.lanmelia.client.data.xtream.ContentCache
import com.lanmelia.client.data.xtream.LiveStream
import com.lanmelia.client.data.xtream.SessionStore
import com.lanmelia.client.ui.common.IconBtn
import com.lanmelia.client.ui.common.KeepScreenOn
import com.lanmelia.client.ui.common.OrButton
import com.lanmelia.client.ui.common.QText
import com.lanmelia.client.ui.home.ContentType
import com.lanmelia.client.ui.player.BackgroundGuard
import com.lanmelia.client.ui.player.MediaControlBar
import com.lanmelia.client.ui.player.PlayerController
import com.lanmelia.client.ui.player.TrackPickerDialog
import com.lanmelia.client.ui.settings.ConfirmDialog
import com.lanmelia.client.ui.settings.DialogFrame
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Palette for this screen; Card, Teal and Muted are internal so other files in the module can
 * reuse the same colours.
 */
private val Bg = Color(0xFF060B18)
internal val Card = Color(0xFF10192B)
private val Border = Color(0x1FFFFFFF)
internal val Teal = Color(0xFF35C7D6)
internal val Muted = Color(0xFF8194A8)

/** Tamanho de ficheiro legível (KB, MB ou GB). */
internal fun fmtSize(b: Long): String = when {
    // Each branch divides by its own unit, so 1_572_864 bytes gives "1.5 MB" and 2048 gives "2
    // KB"; format uses the default locale, so the decimal separator may be a comma.
    b >= 1_073_741_824L -> "%.2f GB".format(b / 1.073741824E9)
    b >= 1_048_576L -> "%.1f MB".format(b / 1_048_576.0)
    else -> "%.0f KB".format(b / 1024.0)
}

/** Ecrã das gravações: gravadas, agendadas e novo agendamento. */
@Composable
fun RecordingsScreen(onBack: () -> Unit) {
    // Every holder below is remembered once per screen and passed by reference to dialogs and
    // helpers, so a write from any of them recomposes this screen.
    val ctx = LocalContext.current
    val db = remember { RecDb.get(ctx) }
    // The tab drives both the polling query and which body is shown; it starts on finished
    // recordings.
    val tab = remember { mutableStateOf(RecTab.RECORDINGS) }
    val items = remember { mutableStateOf<List<Rec>>(emptyList()) }
    // A non-null file means the full-screen RecPlayer is shown on top of everything else.
    val player = remember { mutableStateOf<File?>(null) }
    val detail = remember { mutableStateOf<Rec?>(null) }
    val confirmDel = remember { mutableStateOf<Rec?>(null) }
    val showLocation = remember { mutableStateOf(false) }

    // prepara a base de dados em segundo plano e depois vigia os agendamentos
    val scope = rememberCoroutineScope()
    // Runs once per entry: adoptRecordings must finish on the IO dispatcher before
    // Recorder.watchSchedule starts, so watching begins only after the database step completes.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { adoptRecordings(db, ctx) }
        Recorder.watchSchedule(ctx)
    }

    // recarrega a lista ao mudar o separador e depois de 3 em 3 segundos
    LaunchedEffect(tab.value) {
        // The key is tab.value, so changing tabs cancels this loop and starts a new one that loads
        // the new tab's list at once instead of waiting up to 3 s.
        while (true) {
            val list = withContext(Dispatchers.IO) {
                // SCHEDULES shows both waiting and in-progress rows; every other tab, ADD
                // included, loads RECORDED, so the finished list is ready when the user returns.
                if (tab.value == RecTab.SCHEDULES)
                    db.byStatus(RecDb.SCHEDULED, RecDb.RECORDING_NOW)
                else db.byStatus(RecDb.RECORDED)
            }
            // Assigning only when the content differs avoids a recomposition every 3 seconds when
            // nothing changed.
            if (list != items.value) items.value = list
            delay(3000)
        }
    }

    // Back closes the player first if one is open, and only leaves the screen when no player is
    // showing.
    BackHandler { if (player.value != null) player.value = null else onBack() }

    // Children of this Box are drawn in order, so the player, the dialogs and the folder picker
    // declared after the Column appear above the list.
    Box(Modifier.fillMaxSize().background(Bg)) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(20.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                IconBtn(R.drawable.left_arrow, 40.dp, onBack)
                // Builds the three tab buttons from (tab, label) pairs; the button whose tab
                // equals the current one is drawn as selected.
                for ((t, label) in listOf(
                    RecTab.RECORDINGS to "As minhas gravações",
                    RecTab.SCHEDULES to "As minhas gravações agendadas",
                    RecTab.ADD to "Add",
                )) {
                    OrButton(label, { tab.value = t }, Modifier.width(170.dp), 42.dp, 15.sp,
                        selected = tab.value == t)
                }
                Spacer(Modifier.weight(1f))
                // Opens LocationDialog through showLocation, independently of the current tab.
                OrButton("Selecionar pasta", { showLocation.value = true },
                    Modifier.width(190.dp), 42.dp, 15.sp)
            }

            // The ADD tab replaces the list entirely; the empty-state message appears only on the
            // two list tabs with no rows.
            if (tab.value == RecTab.ADD) {
                // ao sair do formulário passa ao separador dos agendamentos
                ScheduleForm(onDone = { tab.value = RecTab.SCHEDULES })
            } else if (items.value.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    QText(stringResource(R.string.no_recordings), color = Muted, fontSize = 16.sp)
                }
            } else {
                LazyColumn(
                    Modifier.fillMaxSize().padding(horizontal = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Rows are keyed by the database id, so a row keeps its composition state when
                    // the 3-second refresh reorders or removes neighbours.
                    items(items.value.size, key = { items.value[it].id }) { i ->
                        val rec = items.value[i]
                        // Every row opens the details: a finished one plays or is removed, one in
                        // progress is stopped, a scheduled one is cancelled.
                        val ready = rec.status == RecDb.RECORDED
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                                .background(Card).border(1.dp, Border, RoundedCornerShape(8.dp))
                                .clickable {
                                    // abre as informações: o gravado reproduz daqui
                                    detail.value = rec
                                }
                                .padding(14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            Column(Modifier.weight(1f)) {
                                QText(rec.title, fontSize = 17.sp)
                                Spacer(Modifier.height(6.dp))
                                Row(verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                    QText(rec.status, color = Muted, fontSize = 12.sp)
                                    // Size is shown only for finished recordings with a positive
                                    // byte count; scheduled rows show status and duration only.
                                    if (ready && rec.fileSize > 0)
                                        QText(fmtSize(rec.fileSize), color = Muted, fontSize = 12.sp)
                                    if (rec.durationMin > 0)
                                        QText("${rec.durationMin} min", color = Muted, fontSize = 12.sp)
                                }
                            }
                        }
                    }
                }
            }
        }

        // Closing the player sets the holder back to null, which removes RecPlayer from
        // composition.
        player.value?.let { RecPlayer(it) { player.value = null } }

        detail.value?.let { rec ->
            DialogFrame(rec.title, { detail.value = null }) {
                // RecordingActions receives the player, detail and confirmDel holders, so whatever
                // it writes to them opens the player, closes this dialog or raises the removal
                // confirmation below.
                RecordingActions(
                    rec, ctx, player, detail, confirmDel,
                )
            }
        }

        // The target is copied into the lambda, so clearing confirmDel first does not lose which
        // recording to remove.
        confirmDel.value?.let { target ->
            ConfirmDialog("Remover", "Queres remover esta gravação?", {
                confirmDel.value = null
                // Removal runs in the screen's remembered scope, so it keeps going after the
                // confirmation dialog has left composition.
                scope.launch { removeAndRefresh(db, target, tab, items) }
            }) { confirmDel.value = null }
        }

        if (showLocation.value) LocationDialog { showLocation.value = false }
    }
}

/** "Selecionar pasta": onde guardar as gravações. */
@Composable
private fun LocationDialog(onClose: () -> Unit) {
    val ctx = LocalContext.current
    // locations yields (label, File) pairs; both this list and the initial path are read once when
    // the dialog opens.
    val locations = remember { Recorder.locations(ctx) }
    val current = remember { mutableStateOf(Recorder.dir(ctx).absolutePath) }
    DialogFrame("Alterar pasta de gravação", onClose) {
        // StatFs is read again on every recomposition of the content, so choosing another location
        // refreshes the figures; if it throws, both figures fall back to 0.
        val fs = runCatching { StatFs(current.value) }.getOrNull()
        // Blocks times block size, divided by 1 MiB with integer division: 1_000_000 blocks of
        // 4096 bytes gives 3906 MB.
        val total = if (fs != null) fs.blockCountLong * fs.blockSizeLong / (1024 * 1024) else 0L
        val free = if (fs != null) fs.availableBlocksLong * fs.blockSizeLong / (1024 * 1024) else 0L
        QText(
            Prefs.recPathStorage(ctx) + " - " + current.value,
            color = Muted, fontSize = 12.sp,
        )
        QText("Total: $total MB   Free: $free MB", fontSize = 13.sp)
        Spacer(Modifier.height(10.dp))
        // Each button saves the path and its label to Prefs at once; OK only closes, so there is
        // nothing to confirm or roll back.
        for ((label, path) in locations) {
            OrButton(label, {
                Prefs.setRecPath(ctx, path.absolutePath, label)
                current.value = path.absolutePath
            }, Modifier.fillMaxWidth(), 40.dp, selected = current.value == path.absolutePath)
            Spacer(Modifier.height(6.dp))
        }
        OrButton("OK", onClose, Modifier.fillMaxWidth(), 40.dp)
    }
}

/** Formulário de novo agendamento (separador "Add"). */
@Composable
private fun ScheduleForm(onDone: () -> Unit) {
    val ctx = LocalContext.current
    // A null session blocks scheduling later, because the stream URL is built from it.
    val session = remember { SessionStore.load(ctx) }
    val channel = remember { mutableStateOf<LiveStream?>(null) }
    val pickerOpen = remember { mutableStateOf(false) }
    // Rounds up to the next multiple of 300_000 ms, always strictly after now: 12:03:20 becomes
    // 12:05:00, and exactly 12:05:00 becomes 12:10:00.
    val startAt = remember {
        // por omissão, os próximos 5 minutos redondos
        mutableStateOf((System.currentTimeMillis() / 300_000 + 1) * 300_000)
    }
    val minutes = remember { mutableStateOf(30) }
    val error = remember { mutableStateOf<String?>(null) }
    val fmtDay = remember { SimpleDateFormat("EEE dd MMM yyyy", Locale.getDefault()) }
    val fmtTime = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }

    Column(
        Modifier.fillMaxSize().padding(horizontal = 40.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        QText("Agendar a gravação", fontSize = 20.sp, fontWeight = FontWeight.Bold)

        Row(verticalAlignment = Alignment.CenterVertically) {
            QText("Canal", Modifier.width(200.dp), color = Muted, fontSize = 15.sp)
            OrButton(channel.value?.name ?: "Selecionar canal",
                { pickerOpen.value = true }, Modifier.width(340.dp), 40.dp)
        }

        // Date, hour and minute all shift one epoch-millisecond value by a fixed step (24 h, 1 h,
        // 5 min), so crossing midnight with the hour stepper also changes the displayed day.
        Stepper("Data", fmtDay.format(Date(startAt.value)),
            down = { startAt.value -= 24 * 3_600_000L },
            up = { startAt.value += 24 * 3_600_000L })
        Stepper("Hora", fmtTime.format(Date(startAt.value)),
            down = { startAt.value -= 3_600_000L },
            up = { startAt.value += 3_600_000L })
        Stepper("Minutos", fmtTime.format(Date(startAt.value)),
            down = { startAt.value -= 5 * 60_000L },
            up = { startAt.value += 5 * 60_000L })
        // Going down is floored at 1, so from 5 it gives 1, and a later "+" gives 6 rather than a
        // multiple of 5.
        Stepper("Duração em minutos", minutes.value.toString(),
            down = { minutes.value = (minutes.value - 5).coerceAtLeast(1) },
            up = { minutes.value += 5 })

        error.value?.let { QText(it, color = Color(0xFFFF8A80), fontSize = 14.sp) }

        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            OrButton("Cancelar", onDone, Modifier.width(160.dp), 44.dp, cancel = true)
            OrButton("Agendar", {
                val ch = channel.value
                val sid = ch?.streamId
                // Checks run in order and the first failing one sets the message; a missing
                // session is reported as a missing channel.
                when {
                    ch == null || sid == null || session == null ->
                        error.value = "Seleciona um canal"
                    minutes.value < 1 ->
                        error.value = "A duração tem de ser superior a 1 minuto."
                    // Only the end time must be in the future: a start 10 minutes ago with 30
                    // minutes duration is accepted, while a start 40 minutes ago with 30 minutes
                    // is rejected.
                    startAt.value + minutes.value * 60_000L <= System.currentTimeMillis() ->
                        error.value = "A hora selecionada já passou."
                    else -> {
                        // The row stores the live URL built from the session and the stream-type
                        // preference, the SCHEDULED status, the duration and the start time
                        // formatted by RecDb.
                        RecDb.get(ctx).insert(
                            ch.name ?: "Canal",
                            "",
                            session.liveUrl(sid, Prefs.streamType(ctx)),
                            RecDb.SCHEDULED,
                            minutes.value,
                            RecDb.format(startAt.value),
                        )
                        // Called after the insert, so the service can see the new row; onDone then
                        // switches the screen to the schedules tab.
                        RecordingService.watch(ctx)
                        Toast.makeText(ctx,
                            "Gravação agendada com sucesso.",
                            Toast.LENGTH_LONG).show()
                        onDone()
                    }
                }
            }, Modifier.width(200.dp), 44.dp, selected = true)
        }
    }

    if (pickerOpen.value) {
        // Picking a channel also clears any earlier error, since the most common error is a
        // missing channel.
        ChannelPicker(
            onPick = { channel.value = it; pickerOpen.value = false; error.value = null },
            onClose = { pickerOpen.value = false },
        )
    }
}

/** Passo "Data / Hora / Minutos / Duração". */
@Composable
private fun Stepper(label: String, value: String, down: () -> Unit, up: () -> Unit) {
    // Fixed widths for the label and value keep the minus and plus buttons aligned across all four
    // rows.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        QText(label, Modifier.width(200.dp), color = Muted, fontSize = 15.sp)
        OrButton("−", down, Modifier.width(60.dp), 40.dp)
        QText(value, Modifier.width(220.dp), fontSize = 18.sp,
            textAlign = TextAlign.Center)
        OrButton("+", up, Modifier.width(60.dp), 40.dp)
    }
}

/** Escolhe um canal do IPTV (categoria → canal): é o que se grava. */
@Composable
private fun ChannelPicker(onPick: (LiveStream) -> Unit, onClose: () -> Unit) {
    // A two-level picker: while cat is null the list shows categories, otherwise the streams of
    // the chosen category.
    val cats = remember { mutableStateOf<List<Category>>(emptyList()) }
    val cat = remember { mutableStateOf<Category?>(null) }
    val streams = remember { mutableStateOf<List<LiveStream>>(emptyList()) }
    // Categories load once when the picker opens; the streams effect restarts whenever the chosen
    // category changes and skips a category with no id.
    LaunchedEffect(Unit) { cats.value = ContentCache.categories(ContentType.LIVE) }
    LaunchedEffect(cat.value) {
        cat.value?.categoryId?.let { streams.value = ContentCache.liveByCat(it) }
    }
    // Back from the stream list returns to the categories; back from the categories closes the
    // picker.
    BackHandler { if (cat.value != null) cat.value = null else onClose() }

    DialogFrame(cat.value?.categoryName ?: "Selecionar categoria", onClose) {
        LazyColumn(Modifier.height(320.dp).width(420.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)) {
            if (cat.value == null) {
                // Categories are keyed by id, falling back to the name when the id is null.
                items(cats.value.size, key = { cats.value[it].categoryId ?: cats.value[it].categoryName.orEmpty() }) { i ->
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(Card)
                            .clickable { cat.value = cats.value[i] }.padding(14.dp),
                    ) { QText(cats.value[i].categoryName ?: "") }
                }
            } else {
                // A stream with no id uses 0L as its key.
                items(streams.value.size, key = { streams.value[it].streamId ?: 0L }) { i ->
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(Card)
                            .clickable { onPick(streams.value[i]) }.padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        QText(streams.value[i].name ?: "?")
                    }
                }
            }
        }
    }
}

/** Reprodutor de uma gravação: controlos e faixas de áudio/legendas
 *  (cada acção adia o desaparecimento dos controlos). */
@Composable
private fun RecPlayer(file: File, onClose: () -> Unit) {
    val ctx = LocalContext.current
    // The player kind comes from the VOD preference and is read on each recomposition, but the
    // controller is created once, so a change applies only to the next RecPlayer.
    val vod = Prefs.playerVod(ctx)
    val player = remember { PlayerController.create(ctx, vod) }
    BackgroundGuard(player, false)
    // DisposableEffect takes the result of PlayerDisposable, so its disposal runs when RecPlayer
    // leaves composition.
    DisposableEffect(Unit) { PlayerDisposable(player) }
    KeepScreenOn()
    LaunchedEffect(file) { player.play(Uri.fromFile(file).toString()) }
    // Ticks the controller every 500 ms for as long as the player is shown; the loop ends when the
    // composition is disposed.
    LaunchedEffect(Unit) { while (true) { player.tick(); delay(500) } }

    val overlay = remember { mutableStateOf(true) }
    val poke = remember { mutableIntStateOf(0) }
    val audioOpen = remember { mutableStateOf(false) }
    val subOpen = remember { mutableStateOf(false) }
    // The poke counter is the effect key: each show() bumps it, which cancels the pending 6-second
    // timer and starts a fresh one, so every action pushes the hiding back.
    LaunchedEffect(poke.intValue) {
        delay(6000)
        // Controls stay visible while an audio or subtitle dialog is open, even after the timer
        // expires.
        if (!audioOpen.value && !subOpen.value) overlay.value = false
    }
    fun show() { overlay.value = true; poke.intValue++ }

    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        player.Surface(Modifier.fillMaxSize())
        // A transparent full-size tap layer above the video toggles the controls; the control bar
        // and dialogs drawn later sit above it and take their own clicks.
        Box(Modifier.fillMaxSize().clickable {
            if (overlay.value) overlay.value = false else show()
        })
        if (player.buffering)
            CircularProgressIndicator(Modifier.align(Alignment.Center), color = Teal)
        if (overlay.value) {
            // The audio and subtitle callbacks open their dialogs and also call show(), so the
            // controls stay up while a track is being picked.
            MediaControlBar(player, null, prettyName(file), null, null,
                Modifier.align(Alignment.BottomCenter), false,
                onClose,
                { audioOpen.value = true; show() },
                { subOpen.value = true; show() })
        }
        if (audioOpen.value) {
            TrackPickerDialog(stringResource(R.string.audio_track), player.audioTracks,
                onPick = { player.selectAudio(it) }) { audioOpen.value = false; show() }
        }
        if (subOpen.value) {
            TrackPickerDialog(stringResource(R.string.subtitles), player.subTracks,
                onPick = { player.selectSub(it) }, onOff = { player.selectSub(null) }) {
                subOpen.value = false; show()
            }
        }
    }
}

/** "Nome-123.ts" → "Nome". */
private fun prettyName(f: File): String {
    // Everything before the last '-' is kept, so "Show-A-7.ts" gives "Show-A"; a name without '-'
    // stays whole ("clip.ts"), and "-5.ts" gives a blank base that falls back to the full name.
    val base = f.name.substringBeforeLast('-').ifBlank { f.name }
    return base.trim().ifBlank { f.name }
}
