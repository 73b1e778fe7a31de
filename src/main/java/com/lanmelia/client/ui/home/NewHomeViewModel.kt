package com.lanmelia.client.ui.home

import android.app.Application
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanmelia.client.Services
import com.lanmelia.client.data.panel.SportsRepository
import com.lanmelia.client.data.xtream.ContentCache
import com.lanmelia.client.data.xtream.Session
import com.lanmelia.client.ui.channels.GridItem
import com.lanmelia.client.ui.trailer.youtubeId
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * ViewModel della home:
 *  - ultimi film aggiunti, calcolati sul catalogo VOD (in cache)
 *  - ultime serie, idem sul catalogo serie
 *  - Hero: 3 film + 3 serie, intercalati
 * In più carica il feed degli eventi sportivi.
 */
class NewHomeViewModel(private val app: Application, private val session: Session) : ViewModel() {

    private val _state = MutableStateFlow(NewHomeState())
    val state: StateFlow<NewHomeState> = _state

    // flag di completamento sezioni → quando entrambe pronte toglie il loader globale
    // (declared before init, whose loaders may already set them)
    private var filmsDone = false
    private var seriesDone = false
    private var finishing = false

    init {
        loadFilms()
        loadSeries()
        loadSports()
    }

    /** Ricompone l'hero intercalando i top 3 film e i top 3 serie correnti. */
    private fun rebuildHero() {
        val m = _state.value
        val films = m.latest.take(3).map { HeroItem(it, false) }
        val series = m.series.take(3).map { HeroItem(it, true) }
        val out = mutableListOf<HeroItem>()
        // This interleaves films and series. Films F1 to F3 and series S1 give F1, S1, F2, F3.
        val n = maxOf(films.size, series.size)
        for (i in 0 until n) {
            films.getOrNull(i)?.let { out.add(it) }
            series.getOrNull(i)?.let { out.add(it) }
        }
        _state.value = _state.value.copy(heroItems = out)
        // carica i metadati per i primi 3 (i fetch partono subito, in parallelo)
        out.take(3).forEach { ensureHeroInfo(it) }
    }

    private fun loadFilms() {
        viewModelScope.launch {
            // The wait happens only if a prefetch was started. If the cache is still not ready
            // after 60 s, the full catalogue is fetched directly.
            if (ContentCache.prefetchStarted) ContentCache.awaitReady(ContentType.VOD, 60_000)
            // cache non pronta → fetch diretto
            val vod = if (!ContentCache.vodReady)
                // A failed fetch gives an empty section, which is still marked done so the loader
                // can clear.
                runCatching { Services.xtream.allVod(session) }.getOrElse { emptyList() }
            else ContentCache.vodLatest(20)
            // A missing or non-numeric timestamp sorts as 0, at the end. Items without an id are
            // dropped.
            val latest = vod
                .sortedByDescending { it.added?.toLongOrNull() ?: 0L }
                .mapNotNull { v ->
                    v.streamId?.let { GridItem(it, v.name ?: "—", v.streamIcon, v.num ?: 0, v.containerExtension) }
                }
                .take(20)
            _state.value = _state.value.copy(latest = latest)
            rebuildHero()
            filmsDone = true; maybeFinish()
        }
    }

    private fun loadSeries() {
        viewModelScope.launch {
            if (ContentCache.prefetchStarted) ContentCache.awaitReady(ContentType.SERIES, 60_000)
            val ser = if (!ContentCache.seriesReady)
                runCatching { Services.xtream.allSeries(session) }.getOrElse { emptyList() }
            else ContentCache.seriesLatest(20)
            val latest = ser
                .sortedByDescending { it.lastModified?.toLongOrNull() ?: 0L }
                .mapNotNull { s ->
                    s.seriesId?.let { GridItem(it, s.name ?: "—", s.cover, s.num ?: 0, null) }
                }
                .take(20)
            _state.value = _state.value.copy(series = latest)
            rebuildHero()
            seriesDone = true; maybeFinish()
        }
    }

    // ↑ rebuildHero() dentro loadFilms/loadSeries lancia già i fetch hero in parallelo

    /** Toglie il loader globale quando film E serie sono entrati, poi aspetta
     *  che i metadati del primo slide hero siano arrivati (con tetto massimo). */
    private fun maybeFinish() {
        if (!filmsDone || !seriesDone || finishing) return
        // Both loaders call this, so the flag makes the loader-clearing coroutine start only once.
        finishing = true
        viewModelScope.launch {
            // aspetta i metadati hero (slide 0) per max 2.5s
            val first = _state.value.heroItems.firstOrNull()
            // With no hero items, for example when both lists are empty, the loader is cleared at
            // once.
            if (first != null) {
                // The check runs every 50 ms for at most 2.5 s. If the first fetch fails, loading
                // is cleared only after the full timeout.
                withTimeoutOrNull(2500) {
                    while (true) {
                        val info = _state.value.heroInfo[first.key]
                        // The entry may still be the empty placeholder put in by ensureHeroInfo,
                        // so a field must be set before the first slide counts as loaded.
                        if (info != null && (info.backdrop != null || info.plot != null || info.meta != null)) break
                        delay(50)
                    }
                }
            }
            _state.value = _state.value.copy(loading = false)
            Log.i("Startup", "home pronta (loading=false)")
        }
    }

    /** The hero shows [h]: its metadata is loaded (once) as by [ensureHeroInfo]. */
    fun onHeroShown(h: HeroItem) = ensureHeroInfo(h)

    /** Carica i metadati di un item hero e cabla il suo trailer.
     *  Per le serie: seriesInfo (rating/anno/genere, plot, backdrop, youtube). Per i film:
     *  vodInfo (rating/anno/genere/durata, plot, backdrop, youtube). Best-effort silenzioso. */
    fun ensureHeroInfo(h: HeroItem) {
        if (_state.value.heroInfo.containsKey(h.key)) return
        // An empty placeholder marks the key as requested, so the second rebuildHero does not
        // fetch it again. A failed fetch leaves the placeholder, and that item is never retried.
        _state.value = _state.value.copy(heroInfo = _state.value.heroInfo + (h.key to HeroInfo()))
        viewModelScope.launch {
            if (h.isSeries) {
                val info = runCatching { Services.xtream.seriesInfo(session, h.item.id).info }
                    .getOrNull() ?: return@launch
                // A rating of "7.5", a date of "2021-03-04" and "Drama" give "★ 7.5 · 2021 ·
                // Drama". If all three are blank, meta is null.
                val meta = listOfNotNull(
                    info.rating?.takeIf { it.isNotBlank() }?.let { "★ $it" },
                    info.releaseDate?.takeIf { it.isNotBlank() }?.take(4),
                    info.genre?.takeIf { it.isNotBlank() }
                ).joinToString(" · ")
                val heroInfo = HeroInfo(
                    backdrop = info.backdropPath?.firstOrNull() ?: info.cover,
                    plot = info.plot,
                    meta = meta.takeIf { it.isNotBlank() },
                    trailerId = info.youtubeTrailer?.youtubeId()
                )
                _state.value = _state.value.copy(heroInfo = _state.value.heroInfo + (h.key to heroInfo))
            } else {
                val info = runCatching { Services.xtream.vodInfo(session, h.item.id).info }
                    .getOrNull() ?: return@launch
                val meta = listOfNotNull(
                    info.rating?.takeIf { it.isNotBlank() }?.let { "★ $it" },
                    info.releaseDate?.takeIf { it.isNotBlank() }?.take(4),
                    info.genre?.takeIf { it.isNotBlank() },
                    info.duration?.takeIf { it.isNotBlank() }
                ).joinToString(" · ")
                val heroInfo = HeroInfo(
                    backdrop = info.backdropPath?.firstOrNull() ?: info.movieImage,
                    plot = info.plot ?: info.description,
                    meta = meta.takeIf { it.isNotBlank() },
                    trailerId = info.youtubeTrailer?.youtubeId()
                )
                _state.value = _state.value.copy(heroInfo = _state.value.heroInfo + (h.key to heroInfo))
            }
        }
    }

    private fun loadSports() {
        viewModelScope.launch {
            val live = SportsRepository.events()
            // An empty feed keeps the current sports list.
            if (live.isNotEmpty()) _state.value = _state.value.copy(sports = live.take(6))
        }
    }
}
