/*
 * Fetches one series' details once, at construction, and exposes them as a single state value. The
 * state starts as a loading placeholder built from the list's title and cover. A coroutine then
 * requests the series info, orders and groups episodes by season, and replaces the state with
 * either the full details or an error that keeps the placeholder title and cover.
 */
package com.lanmelia.client.ui.series

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanmelia.client.Services
import com.lanmelia.client.data.xtream.Session
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class SeriesDetailViewModel(
    private val session: Session,
    private val seriesId: Long,
    private val fallbackTitle: String,
    private val listCover: String?,
) : ViewModel() {

    /**
     * Placeholder shown until the request finishes, using data already known from the list.
     */
    private val _state = MutableStateFlow(
        SeriesDetailUiState(loading = true, title = fallbackTitle, cover = listCover),
    )
    val state: StateFlow<SeriesDetailUiState> = _state

    /**
     * load is private and called only here, so each instance fetches once.
     */
    init {
        load()
    }

    private fun load() {
        viewModelScope.launch {
            try {
                val resp = Services.xtream.seriesInfo(session, seriesId)
                val eps = resp.episodesBySeason()
                // Numeric keys sort by value, so "2" precedes "10"; non-numeric keys go last and
                // keep their original order.
                val seasons = eps.keys.sortedBy { it.toIntOrNull() ?: Int.MAX_VALUE }
                // Key order survives associateWith and filterValues; seasons whose episodes all
                // lack an id are dropped.
                val episodesBySeason = seasons.associateWith { seasonKey ->
                    eps[seasonKey].orEmpty().mapNotNull { ep ->
                        val id = ep.id ?: return@mapNotNull null
                        val num = ep.episodeNum.orEmpty()
                        EpisodeRow(
                            id = id,
                            season = seasonKey,
                            number = num,
                            title = ep.title ?: "Episódio $num",
                            image = ep.info?.movieImage,
                            plot = ep.info?.plot,
                            duration = ep.info?.duration,
                            playUrl = session.seriesEpisodeUrl(id, ep.containerExtension ?: "mp4"),
                        )
                    }
                }.filterValues { it.isNotEmpty() }

                val info = resp.info
                // Replacing the whole state resets loading to false; nonBlank turns blanks, "0"
                // and "null" into null, and backdrop falls back to the cover, then the list cover.
                _state.value = SeriesDetailUiState(
                    title = info?.name ?: fallbackTitle,
                    plot = info?.plot.nonBlank(),
                    cover = info?.cover.nonBlank() ?: listCover,
                    backdrop = info?.backdropPath?.firstOrNull().nonBlank()
                        ?: info?.cover.nonBlank()
                        ?: listCover,
                    rating = info?.rating.nonBlank(),
                    releaseDate = info?.releaseDate.nonBlank(),
                    genre = info?.genre.nonBlank(),
                    cast = info?.cast.nonBlank(),
                    director = info?.director.nonBlank(),
                    trailer = info?.youtubeTrailer.nonBlank(),
                    seasons = episodesBySeason.keys.toList(),
                    episodesBySeason = episodesBySeason,
                )
            } catch (e: Exception) {
                // Any failure in the request or mapping ends loading and keeps the placeholder
                // title and cover.
                _state.value = SeriesDetailUiState(
                    error = "Erro: ${e.message}",
                    title = fallbackTitle,
                    cover = listCover,
                )
            }
        }
    }
}

// Treats blank, "0" and "null" values as missing.
private fun String?.nonBlank(): String? = this?.takeIf { it.isNotBlank() && it != "0" && it != "null" }
