/*
 * Shows a TV programme guide over a six-hour window that starts at the current hour. The layout
 * has a clock header, a row of category tabs, a fixed row of hour labels, and a lazy list of
 * channel rows. State comes from EpgViewModel's state flow, and each row asks the view model for
 * its channel's programmes when it is composed. The hour labels and every row's grid share one
 * horizontal scroll state, so they scroll together. Tapping a cell plays the channel;
 * long-pressing a programme opens a dialog that can schedule a recording in RecDb or store a
 * reminder in RemindDb.
 */
package com.lanmelia.client.ui.epg

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanmelia.client.Services
import com.lanmelia.client.data.local.Prefs
import com.lanmelia.client.data.rec.RecDb
import com.lanmelia.client.data.rec.RecordingService
import com.lanmelia.client.data.remind.ProgramRemind
import com.lanmelia.client.data.remind.RemindDb
import com.lanmelia.client.ui.common.OrButton
import com.lanmelia.client.ui.common.QText
import com.lanmelia.client.ui.common.rememberClock
import com.lanmelia.client.ui.common.tvFocus
import com.lanmelia.client.ui.settings.DialogFrame
import com.lanmelia.client.ui.theme.OrPlayerBase
import com.lanmelia.client.ui.theme.orFocus
import com.lanmelia.client.ui.theme.orSkyBlue
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Janela de tempo (horas) e largura por hora. */
private const val HOURS = 6
/**
 * Width of one hour of guide time. Block widths scale from it: a 90-minute programme is 1.5 × 300
 * = 450.dp, and the whole window is 6 × 300 = 1800.dp.
 */
private val HourW = 300.dp

@Composable
fun EpgScreen(vm: EpgViewModel, onPlayChannel: (catId: String, catName: String, streamId: Long) -> Unit) {
    // Collected with lifecycle awareness, so the screen recomposes whenever the view model
    // publishes a new state.
    val state by vm.state.collectAsStateWithLifecycle()
    // Only the first component of rememberClock's result is used, and it is shown as text beside
    // the title.
    val (clock) = rememberClock()
    // Início da janela arredondado à hora atual
    val startMs = remember { (System.currentTimeMillis() / 3_600_000) * 3_600_000 }
    val ctx = LocalContext.current
    // Built once per time this screen enters composition, so the 12/24-hour preference is read
    // only then. The English locale fixes the day-name language.
    val fmt = remember { SimpleDateFormat(if (Prefs.timeFormat12(ctx)) "EEE h:mm a" else "EEE HH:mm", Locale.ENGLISH) }
    // Holds the channel and programme whose action dialog is open, and null means no dialog. A
    // long press on a programme sets it, and closing the dialog clears it.
    var progChannel by remember { mutableStateOf<Pair<EpgChannel, EpgBlock>?>(null) }

    // Shared by the hour-label row and every channel grid so their horizontal offsets stay equal.
    val hScroll = rememberScrollState()

    // The outer Box lets the action dialog draw on top of the whole column.
    Box(Modifier.fillMaxSize().background(OrPlayerBase)) {
    Column(Modifier.fillMaxSize()) {
        // ─── Cabeçalho "GUIDE | relógio" ───
        Row(Modifier.padding(start = 55.dp, top = 12.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            QText("GUIDE", color = Color(0xFF41B6E6), fontSize = 22.sp)
            QText(" | $clock", color = Color(0xFF9FCBE8), fontSize = 22.sp)
        }

        // ─── Tabs de categorias ───
        val tabH = androidx.compose.foundation.rememberScrollState()
        // The tabs scroll on their own state, separate from the guide grid.
        Row(
            Modifier.fillMaxWidth().background(Color(0x99000000)).horizontalScroll(tabH).padding(horizontal = 40.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each category is an (id, name) pair; the one matching selectedCat is drawn bold and
            // white.
            for ((id, name) in state.cats) {
                val sel = id == state.selectedCat
                QText(name.uppercase(),
                    modifier = Modifier
                        .padding(horizontal = 22.dp, vertical = 12.dp)
                        .clickable { vm.select(id) },
                    color = if (sel) Color.White else Color(0xFFB9C9D4),
                    fontSize = 24.sp, fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal, maxLines = 1)
            }
        }

        // ─── linha de horas (cabeçalho fixo) ───
        Row(
            Modifier.fillMaxWidth().background(Color(0xFF12456E)).padding(vertical = 4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The label cell is HourW wide, like the channel column below, so hour labels line up
            // with the grid cells.
            Box(Modifier.width(HourW), contentAlignment = Alignment.Center) {
                QText("CHANNEL", color = orSkyBlue, fontSize = 16.sp)
            }
            Row(Modifier.weight(1f).horizontalScroll(hScroll)) {
                for (h in 0 until HOURS) {
                    // Hour h's label time; for example, h = 2 gives startMs + 7,200,000 ms, two
                    // hours after the window start.
                    val tsMs = startMs + h * 3_600_000L
                    Box(Modifier.width(HourW), contentAlignment = Alignment.Center) {
                        QText(fmt.format(Date(tsMs)).uppercase(), color = orSkyBlue, fontSize = 16.sp)
                    }
                }
            }
        }

        // ─── Linhas: canal | grade de 6 horas ───
        if (state.loading) {
            // While loading, a spinner replaces the channel list entirely.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = orFocus) }
        } else {
            // Name of the selected category, passed to playback; it falls back to an empty string
            // if the id is not in cats.
            val curCatName = state.cats.firstOrNull { it.first == state.selectedCat }?.second ?: ""
            LazyColumn(Modifier.fillMaxSize()) {
                // Keyed by channel id, so each row keeps its identity and its LaunchedEffect runs
                // once per channel, not again on every recomposition.
                items(state.channels, key = { it.id }) { ch ->
                // Each row asks for its channel's programmes once it is composed.
                LaunchedEffect(ch.id) { vm.ensureEpg(ch.id) }
                // Each row has the channel column followed by its grid. Both play callbacks call
                // vm.select with the current category and then pass that category's id and name
                // with the channel id to onPlayChannel.
                Row(
                    Modifier.fillMaxWidth().height(60.dp)
                        .border(1.dp, Color(0xFF3A2C3A)),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Coluna do canal (número + nome), largura com divisória final
                    Column(Modifier.width(HourW).fillMaxHeight().border(1.dp, Color(0xFF3A2C3A)), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                        QText(ch.num, color = Color(0xFF9A90A8), fontSize = 15.sp, maxLines = 1)
                        QText(ch.name.uppercase(), color = Color(0xFFEAE6F2), fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, textAlign = TextAlign.Center)
                    }
                    // Área da grade com scroll horizontal sincronizado
                    Row(Modifier.weight(1f).fillMaxHeight().horizontalScroll(hScroll), verticalAlignment = Alignment.CenterVertically) {
                        // A tap on any cell opens the channel live. A long press
                        // opens the action dialog on a program, or opens the channel on an empty
                        // cell.
                        EpgRowBlocks(
                            blocks = state.epg[ch.id],
                            windowStart = startMs,
                            onPlayChannel = { vm.select(state.selectedCat); onPlayChannel(state.selectedCat, curCatName, ch.id) },
                            onOpenProgram = { blk ->
                                vm.select(state.selectedCat)
                                progChannel = Pair(ch, blk)
                            },
                            onEmptyLongClick = { vm.select(state.selectedCat); onPlayChannel(state.selectedCat, curCatName, ch.id) },
                        )
                    }
                }
            } }
        }
        // The error text is drawn below the list whenever the state carries one.
        state.error?.let { QText(it, color = Color(0xFFFF5252), modifier = Modifier.padding(20.dp), fontSize = 15.sp) }
    }
        // Drawn after the column inside the Box so it overlays the guide; its close callback
        // resets progChannel to null.
        progChannel?.let { (ch, blk) ->
            val curCatName = state.cats.firstOrNull { it.first == state.selectedCat }?.second ?: ""
            ProgramActionDialog(vm, ch, blk, state.selectedCat, curCatName) { progChannel = null }
        }
    }
}

/** Bloco por programa, proporcional à duração dentro da janela; sem programas, uma célula por hora. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun EpgRowBlocks(blocks: List<EpgBlock>?, windowStart: Long, onPlayChannel: () -> Unit, onOpenProgram: (EpgBlock) -> Unit, onEmptyLongClick: () -> Unit) {
    // Window bounds in epoch ms; we is ws plus 21,600,000 ms (six hours).
    val ws = windowStart; val we = windowStart + HOURS * 3_600_000L
    // Keeps blocks that overlap the window. The comparisons are strict, so a block ending exactly
    // at ws is dropped. Null, meaning no programmes loaded yet, is treated like an empty list.
    val visible = (blocks ?: emptyList()).filter { it.stopMs > ws && it.startMs < we }
    // With nothing to show, the row gets six placeholder cells. Each is a box HourW − 2.dp wide
    // plus a 2.dp spacer, so together they match the header width.
    if (visible.isEmpty()) {
        for (h in 0 until HOURS) {
            Box(
                Modifier.width(HourW - 2.dp).fillMaxHeight().padding(end = 2.dp)
                    .tvFocus(RoundedCornerShape(4.dp), 1f)
                    .background(Color(0x40284B66))
                    .combinedClickable(onLongClick = onEmptyLongClick, onClick = onPlayChannel),
                contentAlignment = Alignment.Center,
            ) {
                QText("Sem informação sobre o programa", color = Color(0xFF9FB6C6), fontSize = 14.sp)
            }
            Spacer(Modifier.width(2.dp))
        }
        // Returning here skips the proportional block layout below.
        return
    }
    // desenha blocos contíguos com larguras em hora; intervalos vazios como Spacer
    var cursor = ws
    // Blocks are drawn in start order while cursor tracks where the previous block ended, so gaps
    // between programmes can be measured.
    for (b in visible.sortedBy { it.startMs }) {
        // Clips the block to the window; for example, a 09:30–11:00 programme with ws at 10:00 is
        // drawn as 10:00–11:00.
        val s = maxOf(b.startMs, ws); val e = minOf(b.stopMs, we)
        // Empty time before this block becomes blank space. For example, cursor 10:00 and s 10:15
        // give 0.25 h, which is 75.dp.
        if (s > cursor) {     // gap antes do bloco
            val gap = (s - cursor).toFloat() / 3_600_000f
            Spacer(Modifier.width(HourW * gap))
        }
        // Proportional width; for example, 45 minutes is 0.75 × 300 = 225.dp. The box takes dp −
        // 2.dp and the spacer after it adds 2.dp back.
        val dp = HourW * ((e - s).toFloat() / 3_600_000f)
        Box(
            Modifier.width(dp - 2.dp).fillMaxHeight()
                    .tvFocus(RoundedCornerShape(4.dp), 1f)
                    .background(Color(0x66346B96))
                    .combinedClickable(onLongClick = { onOpenProgram(b) }, onClick = onPlayChannel),
            contentAlignment = Alignment.Center,
        ) {
            QText(b.title, modifier = Modifier.padding(horizontal = 6.dp), color = Color(0xFFE3F1FC),
                 fontSize = 14.sp, maxLines = 1, textAlign = TextAlign.Center)
        }
        Spacer(Modifier.width(2.dp))
        // The next gap is measured from the clipped end of this block.
        cursor = e
    }
    // Pads the row with blank space from the last block's end to the window end.
    if (cursor < we) { val tail = (we - cursor).toFloat() / 3_600_000f; Spacer(Modifier.width(HourW * tail)) }
}


/** Diálogo de ações do programa: gravação e lembrete. */
@Composable
private fun ProgramActionDialog(vm: EpgViewModel, ch: EpgChannel, block: EpgBlock, catId: String, catName: String, onClose: () -> Unit) {
    val ctx = LocalContext.current
    // True once the programme has finished. Both actions then only show a failure toast; a
    // programme still airing counts as not passed.
    val passed = block.stopMs <= System.currentTimeMillis()
    DialogFrame("Lembrete de programa", onClose) {
        QText("Queres agendar a gravação e definir um lembrete para este programa?\n${ch.name} - ${block.title}", fontSize = 14.sp, lineHeight = 19.sp)
        Spacer(Modifier.height(16.dp))
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The record action appears only when the config exists and enables showRecord.
            if (Services.config?.showRecord == true) {
                OrButton("Agendar gravação", onClick = {
                    onClose()
                    if (passed) ctx.showToast("Não foi possível agendar a gravação.")
                    else {
                        // Duration in whole minutes, truncated and at least 1. For example, 90
                        // minutes gives 90, and a 30-second block gives 1.
                        val minutes = (((block.stopMs - block.startMs) / 60_000).toInt()).coerceAtLeast(1)
                        // Stores a scheduled recording titled "channel - programme", using the
                        // session's live URL for the preferred stream type and the start time
                        // formatted by RecDb.format.
                        RecDb.get(ctx).insert("${ch.name} - ${block.title}", "", vm.session.liveUrl(ch.id, Prefs.streamType(ctx)), RecDb.SCHEDULED, minutes, RecDb.format(block.startMs))
                        // Called only after the recording row has been inserted.
                        RecordingService.watch(ctx)
                        ctx.showToast("Gravação agendada com sucesso.")
                    }
                }, modifier = Modifier.fillMaxWidth(), minHeight = 40.dp)
            }
            OrButton("Definir lembrete de programa", onClick = {
                onClose()
                if (passed) ctx.showToast("Não foi possível definir o lembrete.")
                else {
                    // The reminder gets id 0, the session username, channel id as a string,
                    // category id and name, start and stop formatted by RecDb.format, and state
                    // NEW.
                    RemindDb.get(ctx).insert(ProgramRemind(0L, vm.session.username, ch.name, block.title, block.desc, ch.id.toString(), catId, catName, RecDb.format(block.startMs), RecDb.format(block.stopMs), RemindDb.NEW))
                    ctx.showToast("Lembrete de programa adicionado.")
                }
            }, modifier = Modifier.fillMaxWidth(), minHeight = 40.dp)
            // Marked primary; it only closes the dialog.
            OrButton("Cancelar", onClose, modifier = Modifier.fillMaxWidth(), minHeight = 40.dp, primary = true)
        }
    }
}

/**
 * Shows a long-duration toast from any Context.
 */
private fun Context.showToast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()
