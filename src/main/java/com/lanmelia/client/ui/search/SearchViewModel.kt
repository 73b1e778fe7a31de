/*
 * Runs a debounced search across the cached live, VOD and series catalogues and publishes the
 * outcome through a SearchUiState flow. Each onQuery call records the text, cancels any pending
 * search, and then either clears results or starts a delayed coroutine. That coroutine queries
 * each ready category in turn and replaces the result list in a single write.
 */
package com.lanmelia.client.ui.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanmelia.client.data.xtream.ContentCache
import com.lanmelia.client.data.xtream.Session
import com.lanmelia.client.ui.home.ContentType
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class SearchViewModel(private val session: Session) : ViewModel() {

    private val _state = MutableStateFlow(SearchUiState())
    val state: StateFlow<SearchUiState> = _state

    var onlyTypes: Set<ContentType>? = null
    private var searchJob: Job? = null

    init {
        // The default indexing value of true is replaced while the object is still being
        // constructed.
        _state.value = _state.value.copy(indexing = false)
    }

    fun onQuery(q: String) {
        val query = q.trim()
        // The untrimmed text is stored so the field shows what was typed, and only the trimmed
        // copy is searched.
        _state.value = _state.value.copy(query = q)
        searchJob?.cancel()
        // A trimmed query under two characters, for example "a ", clears the results without
        // searching.
        if (query.length < 2) {
            _state.value = _state.value.copy(results = emptyList())
            return
        }
        searchJob = viewModelScope.launch {
            // debounce: a newer query cancels this job before the search starts
            delay(180)
            val results = ArrayList<SearchResult>()
            // The filter is read once per run, and null means all three types.
            val types = onlyTypes
            if ((types == null || types.contains(ContentType.LIVE)) && ContentCache.liveReady) {
                // Entries without an id are dropped, and a missing name is shown as a dash.
                ContentCache.searchLive(query, 100).forEach { s ->
                    s.streamId?.let { results.add(SearchResult(ContentType.LIVE, it, s.name ?: "—", s.streamIcon, null)) }
                }
            }
            if ((types == null || types.contains(ContentType.VOD)) && ContentCache.vodReady) {
                ContentCache.searchVod(query, 100).forEach { s ->
                    s.streamId?.let { results.add(SearchResult(ContentType.VOD, it, s.name ?: "—", s.streamIcon, s.containerExtension)) }
                }
            }
            if ((types == null || types.contains(ContentType.SERIES)) && ContentCache.seriesReady) {
                ContentCache.searchSeries(query, 100).forEach { s ->
                    s.seriesId?.let { results.add(SearchResult(ContentType.SERIES, it, s.name ?: "—", s.cover, null)) }
                }
            }
            _state.value = _state.value.copy(results = results.take(300))
        }
    }
}
