/*
 * Backs the live-TV programme guide screen: it loads live categories, the channel list of the
 * selected category and each channel's short guide, and publishes them all through one EpgUiState
 * flow. Data comes from ContentCache once liveReady is set, otherwise from Services.xtream calls
 * with the session. Construction loads categories and selects the first one; the screen then calls
 * select when the category changes and ensureEpg for the channels it shows.
 */
package com.lanmelia.client.ui.epg

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanmelia.client.R
import com.lanmelia.client.Services
import com.lanmelia.client.data.local.FavoritesStore
import com.lanmelia.client.data.xtream.ContentCache
import com.lanmelia.client.data.xtream.Session
import com.lanmelia.client.data.xtream.decodeB64
import com.lanmelia.client.ui.home.ContentType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class EpgViewModel(private val app: Application, val session: Session) : ViewModel() {

    companion object { const val CAT_FAV = "__fav__" }

    private val _state = MutableStateFlow(EpgUiState())
    val state: StateFlow<EpgUiState> = _state
    /**
     * Stream ids whose guide was already requested, whether it loaded or failed; ensureEpg never
     * fetches these again.
     */
    private val loadedEpg = HashSet<Long>()
    /**
     * Channel lists per category id, CAT_FAV included; getOrPut stores a list only when its load
     * succeeds, so a failed category is fetched again on its next select.
     */
    private val chCache = HashMap<String, List<EpgChannel>>()
    private var selectJob: Job? = null

    init {
        viewModelScope.launch {
            try {
                val raw = (if (ContentCache.liveReady) ContentCache.categories(ContentType.LIVE)
                           else Services.xtream.liveCategories(session))
                    .mapNotNull { c -> c.categoryId?.let { it to (c.categoryName ?: "—") } }
                // The favorites entry always comes first, and select falls back to it when no
                // category with an id was returned.
                val cats = listOf(CAT_FAV to app.getString(R.string.favorites)) + raw
                _state.value = _state.value.copy(cats = cats)
                select(raw.firstOrNull()?.first ?: CAT_FAV)
            } catch (e: Exception) { _state.value = _state.value.copy(loading = false, error = "Erro: ${e.message}") }
        }
    }

    fun select(catId: String) {
        // A newer selection cancels the load of the one before, so a slower earlier reply cannot
        // replace the channels of the category now selected.
        selectJob?.cancel()
        _state.value = _state.value.copy(loading = true, selectedCat = catId, channels = emptyList())
        selectJob = viewModelScope.launch {
            try {
                val chs = chCache.getOrPut(catId) {
                    val list = if (catId == CAT_FAV) {
                        val ids = FavoritesStore.ids(app, ContentType.LIVE)
                        if (ContentCache.liveReady) ContentCache.liveByIds(ids)
                        else Services.xtream.allLive(session).filter { it.streamId in ids }
                    } else {
                        if (ContentCache.liveReady) ContentCache.liveByCat(catId)
                        else Services.xtream.liveStreams(session, catId)
                    }
                    // Streams without an id are dropped; a missing name shows as a dash and a
                    // missing number as an empty string.
                    list.mapNotNull { s -> s.streamId?.let { EpgChannel(it, s.name ?: "—", s.streamIcon, s.num?.toString() ?: "") } }
                }
                _state.value = _state.value.copy(loading = false, channels = chs)
            } catch (e: Exception) { if (e is CancellationException) throw e; _state.value = _state.value.copy(loading = false, error = "Erro: ${e.message}") }
        }
    }

    fun ensureEpg(streamId: Long) {
        if (!loadedEpg.add(streamId)) return
        viewModelScope.launch {
            val blocks = try {
                Services.xtream.shortEpg(session, streamId).listings.orEmpty().mapNotNull { e ->
                    // timestamps arrive in seconds
                    val startMs = (e.startTimestamp?.toLongOrNull() ?: 0L) * 1000
                    // A value of "3600" becomes 3600000 ms; a missing or non-numeric value becomes
                    // 0, and the check below drops that entry.
                    val stopMs = (e.stopTimestamp?.toLongOrNull() ?: 0L) * 1000
                    if (startMs > 0 && stopMs > 0)
                        EpgBlock(decodeB64(e.title, "—"), startMs, stopMs, decodeB64(e.description)) else null
                }
            } catch (_: Throwable) { emptyList() }
            // A failed request stores an empty list for the stream, and its id stays in loadedEpg.
            _state.value = _state.value.copy(epg = _state.value.epg + (streamId to blocks))
        }
    }
}
