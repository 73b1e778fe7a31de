/*
 * Lists a profile's program reminders with a status label on each row, lets the user remove one or
 * open it to watch, and provides a separate popup for a single reminder. The screen keeps the list
 * in a MutableState that reload refreshes from RemindDb every 5 seconds and after each delete.
 * Along the way, reload also stores PASSED for reminders that have already ended. stateOf works
 * out each row's label and colour from the stored status and the end time. Tapping a row sets
 * selected, which opens the dialog, and every dialog button clears it first.
 */
package com.lanmelia.client.ui.reminders

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanmelia.client.R
import com.lanmelia.client.data.remind.ProgramRemind
import com.lanmelia.client.data.remind.RemindDb
import com.lanmelia.client.ui.common.IconBtn
import com.lanmelia.client.ui.common.OrButton
import com.lanmelia.client.ui.common.QText
import com.lanmelia.client.ui.settings.DialogFrame
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val Bg = Color(0xFF060B18)
/**
 * Card and Muted are internal, so other files in this module can use them.
 */
internal val Card = Color(0xFF10192B)
internal val Muted = Color(0xFF8194A8)
/**
 * These three colours go with the labels that stateOf returns.
 */
private val Upcoming = Color(0xFFFFC300)
private val Now = Color(0xFF53E74C)
private val Passed = Color(0xFFC70039)

@Composable
fun ProgramRemindersScreen(
    profile: String,
    onBack: () -> Unit,
    onWatch: (ProgramRemind) -> Unit,
) {
    val ctx = LocalContext.current
    // The remember call means RemindDb.get runs when the screen enters composition, not on every
    // recomposition.
    val db = remember { RemindDb.get(ctx) }
    val scope = rememberCoroutineScope()
    // This is kept as a MutableState rather than a delegated var so that reload can be given it
    // and write to it.
    val rows = remember { mutableStateOf<List<ProgramRemind>>(emptyList()) }
    // While this is non-null, the remove/watch dialog for that reminder is shown.
    var selected by remember { mutableStateOf<ProgramRemind?>(null) }

    // Polls every 5 seconds so rows change state and newly added reminders appear while the screen
    // is open. The loop stops when the screen leaves composition, and starts over for another profile.
    LaunchedEffect(profile) { while (true) { reload(db, profile, rows); delay(5_000) } }
    BackHandler(onBack = onBack)

    Box(Modifier.fillMaxSize().background(Bg)) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
                IconBtn(R.drawable.left_arrow, size = 40.dp, onClick = onBack)
                Spacer(Modifier.weight(1f))
                QText("Lembretes de programas", fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }

            LazyColumn(
                Modifier.fillMaxSize().padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The list starts empty, so this message also shows until the first reload
                // finishes.
                if (rows.value.isEmpty()) {
                    item { Box(Modifier.fillMaxWidth().padding(vertical = 30.dp), contentAlignment = Alignment.Center) {
                        QText("Sem lembretes.", color = Muted)
                    } }
                } else {
                    // Keying by id keeps each row's identity when a reload replaces the list with
                    // new objects.
                    items(rows.value, key = { it.id }) { r ->
                        val (label, color) = stateOf(r)
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Card)
                                .clickable { selected = r }.padding(horizontal = 14.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            Box(Modifier.width(120.dp), contentAlignment = Alignment.CenterStart) {
                                QText(label, color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            }
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                QText(r.title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                                QText("Começa no canal: ${r.channel}", color = Muted, fontSize = 12.sp)
                            }
                            QText("Inicio: ${r.start} | Fim: ${r.end}", color = Muted, fontSize = 12.sp, maxLines = 2)
                        }
                    }
                }
            }
        }

        // The dialog keeps the reminder that was tapped as r, so the buttons still act on it after
        // selected is cleared.
        selected?.let { r ->
            DialogFrame("Lembrete de programa", onDismiss = { selected = null }) {
                QText("Queres remover este lembrete de programa?\n${r.title}", fontSize = 14.sp, lineHeight = 19.sp)
                Spacer(Modifier.height(16.dp))
                Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OrButton("Remover", onClick = {
                        selected = null
                        scope.launch {
                            withContext(Dispatchers.IO) { db.delete(r.id) }
                            // Reloading right after the delete removes the row without waiting up
                            // to 5 seconds for the polling loop.
                            reload(db, profile, rows)
                        }
                    }, modifier = Modifier.fillMaxWidth(), width = 40.dp, danger = true)
                    OrButton("Ver em direto", onClick = { selected = null; onWatch(r) }, modifier = Modifier.fillMaxWidth(), width = 40.dp)
                    OrButton("Cancelar", onClick = { selected = null }, modifier = Modifier.fillMaxWidth(), width = 40.dp)
                }
            }
        }
    }
}

/** Loads the profile's reminders, marking the ones already ended as "passed". */
internal suspend fun reload(db: RemindDb, profile: String, state: MutableState<List<ProgramRemind>>) {
    // The time is read once, so every row is compared against the same instant.
    val now = System.currentTimeMillis()
    val fresh = withContext(Dispatchers.IO) {
        val list = db.list(profile)
        // An end time of 0 or less never counts as ended. With now = 10_000, endMs = 9_999 is
        // marked, but endMs = 10_000 is not yet. The status check avoids writing rows that are
        // already PASSED. The returned list was read before these writes, so its items still carry
        // their old status.
        list.forEach { if (it.endMs in 1..(now - 1) && it.status != RemindDb.PASSED) db.setStatus(it.id, RemindDb.PASSED) }
        list
    }
    // The state is written after the IO block returns, so the write happens on the caller's
    // context.
    state.value = fresh
}

/** (label, color) */
internal fun stateOf(r: ProgramRemind): Pair<String, Color> {
    val now = System.currentTimeMillis()
    // The end-time test repeats the one in reload, so a row shows as ended even if its item still
    // has an older status.
    val passed = r.status == RemindDb.PASSED || r.endMs in 1..(now - 1)
    // Order matters here. Ended wins first, then NEW shows as upcoming, and any other status shows
    // as NOW.
    return when {
        passed -> "TERMINADOS" to Passed
        r.status == RemindDb.NEW -> "PRÓXIMOS" to Upcoming
        else -> "NOW" to Now
    }
}

/**
 * Shows one reminder with its start time and two choices. Dismissing the dialog counts as "No",
 * and focus starts on "Ver agora".
 */
@Composable
fun ReminderPopup(r: ProgramRemind, onNo: () -> Unit, onWatch: () -> Unit) {
    val watchFr = remember { FocusRequester() }
    // The 200 ms delay gives the button time to attach its focusRequester first. runCatching
    // ignores a failed requestFocus, so the popup still opens without focus.
    LaunchedEffect(Unit) { delay(200); runCatching { watchFr.requestFocus() } }
    DialogFrame("Lembrete de programa", onDismiss = onNo) {
        QText(r.title, fontSize = 15.sp, maxLines = 3)
        Spacer(Modifier.height(6.dp))
        QText("Começa às: ${r.start}", color = Color(0xFFFFA726), fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            OrButton("No", onClick = onNo, modifier = Modifier.weight(1f), width = 40.dp, danger = true)
            OrButton("Ver agora", onClick = onWatch, modifier = Modifier.weight(1f).focusRequester(watchFr), width = 40.dp)
        }
    }
}
