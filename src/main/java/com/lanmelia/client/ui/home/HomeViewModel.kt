package com.lanmelia.client.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanmelia.client.Services
import com.lanmelia.client.data.panel.PanelMqtt
import com.lanmelia.client.data.panel.PushAnnouncement
import com.lanmelia.client.data.xtream.Category
import com.lanmelia.client.data.xtream.Session
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class HomeViewModel(
    private val session: Session,
    private val did: String = "",
) : ViewModel() {

    private val _state = MutableStateFlow(HomeUiState())
    val state: StateFlow<HomeUiState> = _state

    private val _notice = MutableStateFlow<Notice?>(null)
    val notice: StateFlow<Notice?> = _notice

    private val cache = HashMap<ContentType, List<Category>>()
    private var loadJob: Job? = null

    init {
        fetchNotice()
        observePush()
    }

    // Aviso de login + último anúncio via heartbeat (consulta única, sem polling
    // de msgs/anns). O que muda depois chega por MQTT (observePush).
    private fun fetchNotice() {
        viewModelScope.launch {
            // With no heartbeat there is no initial notice, but push events can still create one.
            val hb = Services.panel.heartbeat(session.username, did) ?: return@launch
            val msg = if (hb.hasActiveMessage) hb.message else null
            val ann = if (hb.hasActiveAnnouncement) hb.announcement else null
            if (msg != null || ann != null) {
                // This is set only when something is active, so a heartbeat with neither field
                // leaves any notice already pushed over MQTT in place.
                _notice.value = Notice(msg, ann, hb.annDisappearMs, hb.annIntervalMs)
                // An announcement pushed before the heartbeat came back is the panel's newer word.
                showPushed(PanelMqtt.announcement.value)
            }
        }
    }

    // Mensagens/anúncios em tempo real vindos do broker MQTT:
    // cada evento substitui apenas o campo correspondente.
    private fun observePush() {
        viewModelScope.launch {
            PanelMqtt.message.collect { msg ->
                if (msg != null) _notice.value = (_notice.value ?: Notice()).copy(message = msg)
            }
        }
        viewModelScope.launch {
            PanelMqtt.announcement.collect { ann -> showPushed(ann) }
        }
    }

    private fun showPushed(ann: PushAnnouncement?) {
        if (ann != null && ann.active) {
            // Null or inactive announcements are ignored rather than clearing the one
            // shown, and copy keeps the current message.
            _notice.value = (_notice.value ?: Notice()).copy(
                announcement = ann.text,
                annDisappearMs = ann.disappearMs,
                annIntervalMs = ann.intervalMs,
            )
        }
    }

    fun load(type: ContentType) {
        // A cached list is shown at once, with no loading state. Only successful fetches are
        // cached, so a type that failed is fetched again on the next call. A newer call cancels
        // the fetch of the one before, so a slower earlier reply cannot replace its state.
        loadJob?.cancel()
        cache[type]?.let { _state.value = HomeUiState(list = it); return }
        _state.value = HomeUiState(loading = true)
        loadJob = viewModelScope.launch {
            try {
                val list = when (type) {
                    ContentType.LIVE -> Services.xtream.liveCategories(session)
                    ContentType.VOD -> Services.xtream.vodCategories(session)
                    ContentType.SERIES -> Services.xtream.seriesCategories(session)
                }
                cache[type] = list
                _state.value = HomeUiState(list = list)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                _state.value = HomeUiState(error = "Erro ao carregar: ${e.message}")
            }
        }
    }
}
