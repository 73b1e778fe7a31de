/*
 * Gson shapes for get_vod_info: VodInfo holds the movie's details, and MovieData holds its name
 * and container extension.
 */
package com.lanmelia.client.data.xtream

import com.google.gson.annotations.SerializedName

/** Answer of get_vod_info. */
data class VodInfoResponse(
    val info: VodInfo?,
    @SerializedName("movie_data") val movieData: MovieData?,
)

/**
 * The release date is taken from whichever of releasedate, release_date or releaseDate the answer
 * carries.
 */
data class VodInfo(
    @SerializedName("movie_image")     val movieImage: String?,
    @SerializedName("backdrop_path")   val backdropPath: List<String>?,
    val plot: String?,
    val description: String?,
    val genre: String?,
    @SerializedName("releasedate", alternate = ["release_date", "releaseDate"]) val releaseDate: String?,
    val duration: String?,
    val rating: String?,
    val cast: String?,
    val director: String?,
    @SerializedName("youtube_trailer") val youtubeTrailer: String?,
)

data class MovieData(
    val name: String?,
    @SerializedName("container_extension") val containerExtension: String?,
)
