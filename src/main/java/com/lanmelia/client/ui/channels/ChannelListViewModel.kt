package com.lanmelia.client.ui.channels

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.lanmelia.client.Services
import com.lanmelia.client.data.local.Prefs
import com.lanmelia.client.data.xtream.ContentCache
import com.lanmelia.client.data.xtream.LiveStream
import com.lanmelia.client.data.xtream.SeriesItem
import com.lanmelia.client.data.xtream.Session
import com.lanmelia.client.data.xtream.VodStream
import com.lanmelia.client.ui.home.ContentType
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Reserved category ids. */
const val CAT_ALL = "__all__"
/**
 * Each value must stay distinct from the others and from real category ids.
 */
const val CAT_FAV = "__fav__"
const val CAT_RECENT = "__recent__"
const val CAT_ADDED = "__added__"
const val CAT_CW = "__cw__"

/**
 * Lista de categorias e itens (ao vivo, filmes, séries) com favoritos, recentes,
 * pesquisa e ordenação.
 */
class ChannelListViewModel(
    private val app: Application,
    private val session: Session,
    val type: ContentType,
    private val openFavorites: Boolean = false,
    /** Catch-up: só canais ao vivo com arquivo. */
    val catchup: Boolean = false,
    /** Rádio: canais de rádio do cache ao vivo. */
    val radio: Boolean = false,
) : androidx.lifecycle.ViewModel() {

    private val _state = MutableStateFlow(ChannelListUiState())
    val state: StateFlow<ChannelListUiState> = _state

    /**
     * Unlocks live only as long as this ViewModel, so a new instance asks for the PIN again.
     */
    private val unlocked = HashSet<String>()

    /** Categorias adultas pedem PIN até serem desbloqueadas. */
    fun needsPin(cat: CatRow): Boolean = cat.locked && cat.id !in unlocked
    fun unlock(cat: CatRow) { unlocked.add(cat.id) }

    /** Itens da secção actual. */
    private var raw: List<GridItem> = emptyList()
    /** Cache de itens por categoria. */
    private val catCache = HashMap<String, List<GridItem>>()
    private var loadJob: Job? = null
    private var searchJob: Job? = null

    /** Resultados da pesquisa no cache entre todas as categorias. */
    private var searchItems: List<GridItem> = emptyList()

    /**
     * Entries without a stream id are dropped. A missing name shows "—" and a missing num becomes
     * 0.
     */
    private fun mapLive(list: List<LiveStream>) = list.mapNotNull { s ->
        val id = s.streamId ?: return@mapNotNull null
        GridItem(id, s.name ?: "—", s.streamIcon, s.num ?: 0)
    }

    private fun mapVod(list: List<VodStream>) = list.mapNotNull { s ->
        val id = s.streamId ?: return@mapNotNull null
        GridItem(id, s.name ?: "—", s.streamIcon, s.num ?: 0,
            ext = s.containerExtension, added = s.added?.toLongOrNull() ?: 0)
    }

    private fun mapSeries(list: List<SeriesItem>) = list.mapNotNull { s ->
        val id = s.seriesId ?: return@mapNotNull null
        GridItem(id, s.name ?: "—", s.cover, s.num ?: 0,
            added = s.lastModified?.toLongOrNull() ?: 0)
    }

    private fun cacheReady() = ContentCache.ready(type)

    init {
        // Catch-up and radio browse pre-filtered channels and bypass the normal category load.
        if (catchup || radio) loadCatchup() else loadCategories()
    }

    /**
     * Modo CATCH-UP / RÁDIO — navegação por canal, não por categoria. catchup: só
     * canais com arquivo (tv_archive). radio: só os canais de rádio do cache. Os
     * canais são agrupados por categoria e filtrados em memória.
     */
    private fun loadCatchup() {
        viewModelScope.launch {
            try {
                val cats = Services.xtream.liveCategories(session)
                val catName = cats.mapNotNull { c -> c.categoryId?.let { it to (c.categoryName ?: "—") } }.toMap()
                val favIds = com.lanmelia.client.data.local.FavoritesStore.ids(app, ContentType.LIVE)
                // Com o cache ao vivo pronto lê directamente dele; sem cache, rádio fica
                // vazio e catch-up filtra tv_archive sobre allLive.
                val live = when {
                    // Radio without the live cache stays empty and makes no network call.
                    radio -> if (ContentCache.liveReady) ContentCache.liveRadio() else emptyList()
                    ContentCache.liveReady -> ContentCache.liveArchived()
                    else -> Services.xtream.allLive(session).filter { it.tvArchive == 1 }
                }
                // Por categoria: só os canais já filtrados acima, sem categorias vazias.
                val byCat = live.groupBy { it.categoryId.orEmpty() }
                // catCache is pre-filled with the already filtered channels, so select never calls
                // fetch for these categories.
                byCat.forEach { (cid, chans) ->
                    catCache[cid] = chans.mapNotNull { s ->
                        val id = s.streamId ?: return@mapNotNull null
                        GridItem(id, s.name ?: "—", s.streamIcon, s.num ?: 0, favorite = id in favIds)
                    }
                }
                // Channels without a category are cached under a blank id but get no row. An adult
                // category is locked by its name, as in the normal category load.
                val rows = byCat.keys.filter { it.isNotBlank() }
                    .map { cid -> val n = catName[cid] ?: "—"; CatRow(cid, n, byCat[cid]?.size, Prefs.isAdultCategory(n)) }
                // With nothing to show, a placeholder selection carries the message and no item
                // load starts.
                if (rows.isEmpty()) {
                    _state.value = _state.value.copy(
                        loadingCats = false, cats = emptyList(),
                        selectedCat = CatRow("", "Não encontrado."),
                    )
                    return@launch
                }
                // FAVORITOS heads the list, as ChannelListScreen's profile panel reloads it.
                _state.value = _state.value.copy(loadingCats = false, cats = listOf(CatRow(CAT_FAV, "FAVORITOS")) + rows)
                // The first category that asks for no PIN opens; with none, FAVORITOS.
                select(rows.firstOrNull { !it.locked } ?: _state.value.cats.first())
            } catch (e: Exception) {
                _state.value = _state.value.copy(loadingCats = false, error = "Erro: ${e.message}")
            }
        }
    }

    private fun loadCategories() {
        viewModelScope.launch {
            try {
                val cats = when (type) {
                    ContentType.LIVE -> if (ContentCache.liveReady) ContentCache.categories(type) else Services.xtream.liveCategories(session)
                    ContentType.VOD -> if (ContentCache.vodReady) ContentCache.categories(type) else Services.xtream.vodCategories(session)
                    ContentType.SERIES -> if (ContentCache.seriesReady) ContentCache.categories(type) else Services.xtream.seriesCategories(session)
                }
                val rows = cats.mapNotNull { c ->
                    val id = c.categoryId ?: return@mapNotNull null
                    val n = c.categoryName ?: "—"
                    // Categoria adulta decidida pelo nome: fica bloqueada por PIN.
                    CatRow(id, n, null, Prefs.isAdultCategory(n))
                }
                val withFav = when (type) {
                    // These ids match the special ids handled in fetch and select. Renaming one
                    // breaks its section.
                    ContentType.LIVE -> listOf(CatRow(CAT_FAV, "FAVORITOS"), CatRow(CAT_RECENT, "PESQUISAS RECENTES")) + rows
                    ContentType.VOD, ContentType.SERIES -> listOf(
                        CatRow(CAT_FAV, "FAVORITOS"),
                        CatRow(CAT_ADDED, "ADICIONADOS RECENTEMENTE"),
                        CatRow(CAT_CW, "CONTINUAR A VER"),
                    ) + rows
                }
                // Ao vivo arranca na primeira categoria real; filmes/séries em ADICIONADOS RECENTEMENTE.
                val preferred = when {
                    openFavorites -> withFav.first()
                    // Live opens the first real category that asks for no PIN, else FAVORITOS. For
                    // VOD and SERIES, index 1 is always ADICIONADOS RECENTEMENTE.
                    type == ContentType.LIVE -> rows.firstOrNull { !it.locked } ?: withFav.first()
                    else -> withFav[1]
                }
                _state.value = _state.value.copy(loadingCats = false, cats = withFav)
                select(preferred)
                // As contagens correm depois de as categorias e os itens estarem pedidos.
                if (Services.config?.showCatCount != false) loadCounts()
            } catch (e: Exception) {
                _state.value = _state.value.copy(loadingCats = false, error = "Erro: ${e.message}")
            }
        }
    }

    /** Recarrega a categoria à mão descartando cache. */
    fun reselect(cat: CatRow) {
        catCache.remove(cat.id)
        _state.value = _state.value.copy(selectedCat = null)   // força nova selecção
        select(cat)
    }

    fun select(cat: CatRow) {
        // Skip reloading only when the same category is already shown with items. An empty
        // category reloads on every select, and reselect clears selectedCat to force a reload.
        if (_state.value.selectedCat?.id == cat.id && !_state.value.loadingItems && raw.isNotEmpty()) return
        loadJob?.cancel()
        _state.value = _state.value.copy(selectedCat = cat, loadingItems = true, items = emptyList())
        loadJob = viewModelScope.launch {
            try {
                val favs = com.lanmelia.client.data.local.FavoritesStore.ids(app, type)
                // The cache is keyed by category id, special sections included. That is why
                // toggleFavorite clears all of it rather than one entry.
                val base = catCache[cat.id] ?: fetch(cat.id).also { catCache[cat.id] = it }
                // The favorite flag is recomputed from the store on every select, so cached lists
                // never carry a stale flag.
                raw = base.map { it.copy(favorite = it.id in favs) }
                if (cat.id == CAT_FAV) {
                    raw = raw.filter { it.favorite }
                }
                if (cat.id == CAT_RECENT || cat.id == CAT_CW) {
                    val ordered = com.lanmelia.client.data.local.FavoritesStore.recentIds(app, type)
                    // Keeps the order of recentIds. Ids with no matching item are dropped, and an
                    // id listed twice yields the item twice.
                    raw = ordered.mapNotNull { id -> raw.firstOrNull { it.id == id } }
                }
                // Items whose added value was missing or non-numeric were mapped to 0, so they
                // sort last and are the first to be cut.
                if (cat.id == CAT_ADDED) raw = raw.sortedByDescending { it.added }.take(100)   // 100 mais recentes
                publish()
            } catch (e: Exception) {
                // Rethrow cancellation so that a load replaced by a newer select ends quietly
                // instead of showing an error.
                if (e is kotlinx.coroutines.CancellationException) throw e
                _state.value = _state.value.copy(loadingItems = false, error = "Erro: ${e.message}")
            }
        }
    }

    private suspend fun loadCounts() {
        try {
            // Without a ready cache, counts stay null rather than being fetched from the server.
            if (!cacheReady()) return
            // Contagens por categoria e total do cache.
            val (map, totalCount) = ContentCache.counts(type)
            val favIds = com.lanmelia.client.data.local.FavoritesStore.ids(app, type)
            val counted = _state.value.cats.map {
                when (it.id) {
                    CAT_FAV -> it.copy(count = favIds.size)
                    CAT_ADDED -> it.copy(count = minOf(totalCount, 100))
                    CAT_RECENT, CAT_CW -> it.copy(count = com.lanmelia.client.data.local.FavoritesStore.recentIds(app, type).size)
                    else -> it.copy(count = map[it.id] ?: 0)
                }
            }
            _state.value = _state.value.copy(
                cats = counted,
                selectedCat = counted.firstOrNull { it.id == _state.value.selectedCat?.id } ?: _state.value.selectedCat,
            )
        } catch (_: Exception) { /* contagens são cosméticas */ }
    }

    /** Regista o item como aberto recentemente. */
    fun noteOpened(item: GridItem) {
        com.lanmelia.client.data.local.FavoritesStore.addRecent(app, type, item.id)
    }

    private suspend fun fetch(catId: String): List<GridItem> {
        val special = catId == CAT_ALL || catId == CAT_FAV || catId == CAT_RECENT || catId == CAT_ADDED || catId == CAT_CW
        val ids = when (catId) {
            CAT_FAV -> com.lanmelia.client.data.local.FavoritesStore.ids(app, type)
            CAT_RECENT, CAT_CW -> com.lanmelia.client.data.local.FavoritesStore.recentIds(app, type)
            else -> emptyList()
        }
        val byIds = catId == CAT_FAV || catId == CAT_RECENT || catId == CAT_CW
        // Catch-up and radio: FAVORITOS picks from the channels already filtered into catCache.
        if ((catchup || radio) && catId == CAT_FAV) return catCache.filterKeys { it != CAT_FAV }.values.flatten()
        return when (type) {
            ContentType.LIVE -> when {
                // Cache pronto: secções por ids lidas directamente do cache.
                cacheReady() && byIds -> mapLive(ContentCache.liveByIds(ids))
                // Cache pronto: as restantes secções especiais ficam vazias.
                cacheReady() && special -> emptyList()
                cacheReady() -> mapLive(ContentCache.liveByCat(catId))
                // Without the cache, special sections load the whole catalogue, and select narrows
                // it afterwards.
                special -> mapLive(Services.xtream.allLive(session))      // sem cache: catálogo completo do servidor
                else -> mapLive(Services.xtream.liveStreams(session, catId))
            }
            ContentType.VOD -> when {
                cacheReady() && byIds -> mapVod(ContentCache.vodByIds(ids))
                // The cache supplies the 100 newest directly. select then re-sorts them and keeps
                // 100.
                cacheReady() && catId == CAT_ADDED -> mapVod(ContentCache.vodLatest(100))
                cacheReady() && special -> emptyList()
                cacheReady() -> mapVod(ContentCache.vodByCat(catId))
                special -> mapVod(Services.xtream.allVod(session))
                else -> mapVod(Services.xtream.vodStreams(session, catId))
            }
            ContentType.SERIES -> when {
                cacheReady() && byIds -> mapSeries(ContentCache.seriesByIds(ids))
                cacheReady() && catId == CAT_ADDED -> mapSeries(ContentCache.seriesLatest(100))
                cacheReady() && special -> emptyList()
                cacheReady() -> mapSeries(ContentCache.seriesByCat(catId))
                special -> mapSeries(Services.xtream.allSeries(session))
                else -> mapSeries(Services.xtream.series(session, catId))
            }
        }
    }

    /** Filmes: progresso do resume store em cada capa. */
    private fun withProgress(list: List<GridItem>): List<GridItem> =
        if (type != ContentType.VOD) list else list.map {
            // Progress is read under the key "vod_" plus the item id, e.g. "vod_123".
            it.copy(progress = Prefs.resumeProgress(app, "vod_${it.id}"))
        }

    /**
     * Pesquisa no cache entre todos os canais/filmes/séries (até 300 resultados),
     * com favoritos e progresso aplicados.
     */
    private suspend fun searchSection(q: String): List<GridItem> {
        val favs = com.lanmelia.client.data.local.FavoritesStore.ids(app, type)
        val items = when (type) {
            // Each search is capped at 300 results.
            ContentType.LIVE -> mapLive(ContentCache.searchLive(q, 300))
            ContentType.VOD -> mapVod(ContentCache.searchVod(q, 300))
            ContentType.SERIES -> mapSeries(ContentCache.searchSeries(q, 300))
        }.map { it.copy(favorite = it.id in favs) }
        return withProgress(items)
    }

    private fun publish() {
        val s = _state.value
        // Com texto: resultados do cache (ou a categoria actual, sem cache) filtrados
        // pelo título; sem texto, a categoria actual.
        val base = if (s.query.trim().isNotBlank() && cacheReady()) searchItems else withProgress(raw)
        val q = s.query.trim().lowercase()
        var items = base.filter { q.isBlank() || it.title.lowercase().contains(q) }
        items = when {
            s.sortAz -> items.sortedBy { it.title.lowercase() }
            // Reverses whatever order the section already has. For ADICIONADOS RECENTEMENTE this
            // puts the oldest first.
            s.sortNewOld -> items.reversed()        // ordem actual invertida
            else -> items
        }
        _state.value = s.copy(loadingItems = false, items = items)
    }

    /**
     * The two sort modes are mutually exclusive, so turning one on turns the other off.
     */
    fun toggleSortAz() { _state.value = _state.value.copy(sortAz = !_state.value.sortAz, sortNewOld = false); publish() }
    fun toggleSortNewOld() { _state.value = _state.value.copy(sortNewOld = !_state.value.sortNewOld, sortAz = false); publish() }
    fun setQuery(q: String) {
        _state.value = _state.value.copy(query = q)
        // Cancelling the pending search means only the last query typed ever publishes results.
        searchJob?.cancel()
        if (q.trim().isNotBlank() && cacheReady()) {
            searchJob = viewModelScope.launch {
                // Debounce: cada letra não percorre o catálogo inteiro.
                delay(180)
                // publish() filters these results again by the query held in state at that moment.
                searchItems = searchSection(q.trim())
                publish()
            }
        } else {
            searchItems = emptyList()
            publish()
        }
    }

    fun toggleFavorite(item: GridItem) {
        val now = com.lanmelia.client.data.local.FavoritesStore.toggle(app, type, item.id)
        // Cached FAVORITOS, RECENT and CW lists were fetched by id, so any cached list may be out
        // of date after a toggle.
        // Catch-up and radio lists were filtered when cached, so they stay (their FAVORITOS re-filters them on select).
        if (!catchup && !radio) catCache.clear()    // a categoria "FAVORITOS" tem de refletir a alteração
        raw = raw.map { if (it.id == item.id) it.copy(favorite = now) else it }
        searchItems = searchItems.map { if (it.id == item.id) it.copy(favorite = now) else it }
        if (_state.value.selectedCat?.id == CAT_FAV) {
            // While FAVORITOS is shown, an unfavourited item disappears at once.
            raw = raw.filter { it.favorite }
        }
        publish()
    }
}
