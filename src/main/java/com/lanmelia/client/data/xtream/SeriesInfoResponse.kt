/*
 * Gson shapes for get_series_info: episodesBySeason hands out the season-keyed episode lists, and
 * gives an empty map when the server sends none.
 */
package com.lanmelia.client.data.xtream

import com.google.gson.annotations.SerializedName

/** Answer of get_series_info; episodes are keyed by season number as text. */
data class SeriesInfoResponse(
    val info: SeriesInfo?,
    val episodes: Map<String, List<Episode>>?,
) {
    fun episodesBySeason(): Map<String, List<Episode>> = episodes.orEmpty()
}

/**
 * The release date is read from either "releaseDate" or "release_date", whichever the server
 * sends.
 */
data class SeriesInfo(
    val name: String?,
    val cover: String?,
    val plot: String?,
    val cast: String?,
    val director: String?,
    val genre: String?,
    @SerializedName("releaseDate", alternate = ["release_date"]) val releaseDate: String?,
    val rating: String?,
    @SerializedName("backdrop_path")   val backdropPath: List<String>?,
    @SerializedName("youtube_trailer") val youtubeTrailer: String?,
)
