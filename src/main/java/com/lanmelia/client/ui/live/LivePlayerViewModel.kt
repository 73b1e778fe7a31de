/*
 * Keeps the state of a live channel player and publishes it as one StateFlow for the UI to
 * observe. Construction starts playing the requested stream and loading its program guide at once.
 * In parallel, it loads the category's channel list and the list of live categories. play, next
 * and prev move the selected index, rebuild the stream URL and reload the guide. switchCat cycles
 * through the loaded categories. Category and guide loads each cancel their previous job, so only
 * the newest reply writes state.
 */
package com.lanmelia.client.ui.live

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanmelia.client.Services
import com.lanmelia.client.data.local.FavoritesStore
import com.lanmelia.client.data.local.Prefs
import com.lanmelia.client.data.xtream.ContentCache
import com.lanmelia.client.data.xtream.Session
import com.lanmelia.client.data.xtream.decodeB64
import com.lanmelia.client.ui.channels.CAT_ALL
import com.lanmelia.client.ui.channels.CAT_FAV
import com.lanmelia.client.ui.channels.GridItem
import com.lanmelia.client.ui.home.ContentType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class LivePlayerViewModel(
    app: Application,
    private val session: Session,
    private val catId: String,
    catName: String,
    private val startStreamId: Long,
) : ViewModel() {

    private val app: Application = app
    /**
     * The 12- or 24-hour pattern is read from Prefs once, at construction, so a later preference
     * change applies only to a new view model.
     */
    private val hm = SimpleDateFormat(if (Prefs.timeFormat12(app)) "h:mm a" else "HH:mm", Locale.ENGLISH)

    private val _state = MutableStateFlow(LivePlayerUiState(catName = catName))
    val state: StateFlow<LivePlayerUiState> = _state

    /**
     * This is null while the list is empty or when switchCat has left the index at -1.
     */
    val current: GridItem? get() = _state.value.channels.getOrNull(_state.value.index)

    private var cats: List<Pair<String, String>> = emptyList()
    /**
     * A value of -1 means the start category was not found, or categories have not arrived yet;
     * switchCat then jumps to the first category whatever the direction.
     */
    private var catIndex: Int = -1
    private var currentCatId: String = catId
    private var epgJob: Job? = null
    private var catJob: Job? = null

    private fun url(id: Long) = session.liveUrl(id, Prefs.streamType(app))

    init { loadChannels() }

    private fun loadChannels() {
        // The URL is set before any list arrives, so the start stream plays even if the list load
        // fails.
        _state.value = _state.value.copy(playUrl = url(startStreamId))
        loadEpg(startStreamId)
        // list from the cache when ready (Favorites included); otherwise fetch on demand
        viewModelScope.launch {
            try {
                val favIds = FavoritesStore.ids(app, ContentType.LIVE)
                // "all" and "favorites" are taken from the full live list when not served by the cache
                val special = catId == CAT_ALL || catId == CAT_FAV
                // "All" is never served by the cache: with CAT_ALL the first two branches fail and
                // the full list is fetched. Favorites without a ready cache also fetch the full
                // list and are filtered below.
                val list = when {
                    ContentCache.liveReady && catId == CAT_FAV -> ContentCache.liveByIds(favIds)
                    ContentCache.liveReady && !special -> ContentCache.liveByCat(catId)
                    special -> Services.xtream.allLive(session)
                    else -> Services.xtream.liveStreams(session, catId)
                }.mapNotNull {
                    // Entries without a stream id are dropped.
                    val id = it.streamId ?: return@mapNotNull null
                    GridItem(
                        id = id,
                        title = it.name ?: "—",
                        icon = it.streamIcon,
                        num = it.num ?: 0,
                        favorite = id in favIds,
                    )
                }.let { all ->
                    if (catId == CAT_FAV) all.filter { it.favorite } else all
                }
                // If the start stream is missing from the list, -1 becomes 0 and the first row is
                // selected, while the player keeps the start stream's URL.
                val idx = list.indexOfFirst { it.id == startStreamId }.coerceAtLeast(0)
                _state.value = _state.value.copy(channels = list, index = idx)
            } catch (e: Exception) {
                // On failure the channel list stays empty and the UI receives the message text.
                _state.value = _state.value.copy(error = "Erro: ${e.message}")
            }
        }
        // categories from the cache when ready; otherwise fetched on demand (background)
        viewModelScope.launch {
            // Failures are swallowed: cats stays empty and nextCat/prevCat do nothing.
            runCatching {
                val cl = if (ContentCache.liveReady) ContentCache.categories(ContentType.LIVE)
                         else Services.xtream.liveCategories(session)
                // Categories without an id map to null and are removed by filterNotNull.
                cats = cl.map { (it.categoryId ?: return@map null) to (it.categoryName ?: "—") }.filterNotNull()
                catIndex = cats.indexOfFirst { it.first == catId }
            }
        }
    }

    /** Muda para a próxima/anterior categoria ao vivo, mantendo o canal atual se possível. */
    fun nextCat() = switchCat(1)
    fun prevCat() = switchCat(-1)

    private fun switchCat(delta: Int) {
        if (cats.isEmpty()) return
        // With 5 categories, index 4 and +1 gives (5+5)%5 = 0; index 0 and -1 gives (-1+5)%5 = 4.
        val i = ((if (catIndex < 0) 0 else catIndex + delta) + cats.size) % cats.size
        catIndex = i
        val (newId, newName) = cats[i]
        currentCatId = newId
        // A newer switch cancels the one before, so a slower earlier reply cannot replace the
        // channels of the category now shown.
        catJob?.cancel()
        catJob = viewModelScope.launch {
            runCatching {
                val favIds = FavoritesStore.ids(app, ContentType.LIVE)
                val list = (if (ContentCache.liveReady) ContentCache.liveByCat(newId)
                    else Services.xtream.liveStreams(session, newId))
                        .mapNotNull {
                            val id = it.streamId ?: return@mapNotNull null
                            GridItem(id = id, title = it.name ?: "—", icon = it.streamIcon, num = it.num ?: 0, favorite = id in favIds)
                        }
                // se o canal atual estiver na nova categoria, mantém-no selecionado; senão o índice fica -1.
                val keepId = _state.value.channels.getOrNull(_state.value.index)?.id
                val newIdx = if (keepId != null) list.indexOfFirst { it.id == keepId } else -1
                _state.value = _state.value.copy(channels = list, index = newIdx, catName = newName)
            }
        }
    }

    fun play(index: Int) {
        val item = _state.value.channels.getOrNull(index) ?: return
        // The old guide is cleared so it is not shown under the new channel while loading.
        _state.value = _state.value.copy(index = index, playUrl = url(item.id), loadingEpg = true, epg = emptyList())
        loadEpg(item.id)
    }

    /**
     * Both wrap around: with 3 channels, next from 2 gives 0 and prev from 0 gives 2. From index
     * -1, next gives 0 and prev gives (-2+3)%3 = 1.
     */
    fun next() { val n = _state.value.channels.size; if (n > 0) play((_state.value.index + 1) % n) }
    fun prev() { val n = _state.value.channels.size; if (n > 0) play((_state.value.index - 1 + n) % n) }

    fun toggleFavorite() {
        val id = current?.id ?: return
        // The store returns the new favorite flag; only matching rows are updated, and a Favorites
        // list keeps an unfavorited row until reloaded.
        val now = FavoritesStore.toggle(app, ContentType.LIVE, id)
        val st = _state.value
        _state.value = st.copy(channels = st.channels.map { if (it.id == id) it.copy(favorite = now) else it })
    }

    private fun loadEpg(streamId: Long) {
        epgJob?.cancel()
        epgJob = viewModelScope.launch {
            try {
                val env = Services.xtream.shortEpg(session, streamId)
                val now = System.currentTimeMillis()
                val rows = (env.listings ?: emptyList()).map { l ->
                    val s = (l.startTimestamp?.toLongOrNull() ?: 0L) * 1000
                    val e = (l.stopTimestamp?.toLongOrNull() ?: 0L) * 1000
                    EpgRow(
                        time = if (s > 0 && e > 0) "${hm.format(Date(s))} - ${hm.format(Date(e))}" else "",
                        title = decodeB64(l.title).ifBlank { "—" },
                        desc = decodeB64(l.description),
                        isNow = s >= 1L && s <= now && now < e,
                        startMs = s,
                        stopMs = e,
                    )
                }
                _state.value = _state.value.copy(loadingEpg = false, epg = rows)
            } catch (e: Exception) {
                // Cancellation is rethrown so that a job replaced by a newer loadEpg ends without
                // clearing the guide.
                if (e is CancellationException) throw e
                _state.value = _state.value.copy(loadingEpg = false, epg = emptyList())
            }
        }
    }
}
