/*
 * Everything the series detail screen draws: loading and error status, optional metadata where
 * null means absent, and episode rows grouped under season keys, all defaulted so callers set only
 * known fields.
 */
package com.lanmelia.client.ui.series

data class SeriesDetailUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val title: String = "",
    val plot: String? = null,
    val cover: String? = null,
    val backdrop: String? = null,
    val rating: String? = null,
    val releaseDate: String? = null,
    val genre: String? = null,
    val cast: String? = null,
    val director: String? = null,
    val trailer: String? = null,
    val seasons: List<String> = emptyList(),
    val episodesBySeason: Map<String, List<EpisodeRow>> = emptyMap(),
)
