package com.lanmelia.client.data.xtream

import com.google.gson.annotations.SerializedName

/** The "info" object of one episode in get_series_info. */
data class EpisodeInfo(
    @SerializedName("movie_image") val movieImage: String?,
    val plot: String?,
    val duration: String?,
)
