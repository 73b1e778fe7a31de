/*
 * Loads the catch-up schedule for one channel and exposes it as a single state flow. On creation
 * it asks for the server time zone and the full EPG at the same time, and keeps only programs that
 * have already finished. It then groups them by local calendar day and opens the newest day. After
 * that, `selectDay` switches the visible list and `playUrl` builds a timeshift link in the
 * server's time zone.
 */
package com.lanmelia.client.ui.catchup

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanmelia.client.Services
import com.lanmelia.client.data.xtream.Session
import com.lanmelia.client.data.xtream.decodeB64
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class CatchupViewModel(
    private val session: Session,
    private val streamId: Long,
    val channelName: String,
    private val archiveDays: Int = 0,
) : ViewModel() {

    private val _state = MutableStateFlow(CatchupUiState())
    val state: StateFlow<CatchupUiState> = _state
    private var all: List<CatchupProgram> = emptyList()
    private var serverTz: java.util.TimeZone? = null

    init {
        viewModelScope.launch {
            try {
                // Programas que começaram antes da janela de arquivo são descartados.
                val cutoffMs = if (archiveDays > 0) System.currentTimeMillis() - archiveDays * 86_400_000L else 0L
                // Login runs alongside `fullEpg`. Any failure there only leaves the time zone
                // null, and `playUrl` then keeps the device default zone.
                val tsDef = async { runCatching { Services.xtream.login(session).serverInfo?.timezone }.getOrNull() }
                val epg = Services.xtream.fullEpg(session, streamId)
                serverTz = tsDef.await()?.let { TimeZone.getTimeZone(it) }
                all = epg.listings.orEmpty().mapNotNull { e ->
                    val s = (e.startTimestamp?.toLongOrNull() ?: 0L) * 1000
                    val en = (e.stopTimestamp?.toLongOrNull() ?: 0L) * 1000
                    // A program still airing has its stop time in the future, so it is excluded.
                    // With `archiveDays` 0 the cutoff is 0 and never rejects anything.
                    if (s <= 0 || en <= 0 || en > System.currentTimeMillis() || s < cutoffMs) return@mapNotNull null
                    CatchupProgram(decodeB64(e.title), decodeB64(e.description), s, en)
                }
                // Day keys are sorted newest first, so `firstOrNull` opens the most recent day. An
                // empty EPG leaves no day selected.
                val days = all.map { dayStart(it.startMs) }.distinct().sortedDescending()
                _state.value = _state.value.copy(loading = false, days = days)
                days.firstOrNull()?.let { selectDay(it) }
            } catch (e: Exception) {
                // A failure anywhere above, including `fullEpg`, ends loading and stores only the
                // message. The day and program lists keep their previous values.
                _state.value = _state.value.copy(loading = false, error = "Erro: ${e.message}")
            }
        }
    }

    fun selectDay(day: Long) {
        _state.value = _state.value.copy(
            selectedDay = day,
            programs = all.filter { dayStart(it.startMs) == day }.sortedByDescending { it.startMs },
        )
    }

    /** URL de timeshift para um programa, no formato aceito pelos painéis. */
    fun playUrl(p: CatchupProgram): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US)
        serverTz?.let { fmt.timeZone = it }   // o timeshift é no horário do servidor
        return session.timeshiftUrl(streamId, fmt.format(Date(p.startMs)), p.durationMin)
    }

    /**
     * Truncates to local midnight in the device default zone, not the server zone.
     */
    private fun dayStart(ms: Long): Long {
        val c = Calendar.getInstance().apply { timeInMillis = ms }
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }
}
