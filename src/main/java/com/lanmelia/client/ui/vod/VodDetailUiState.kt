/*
 * Holds everything the movie detail screen shows. Only the title and the play URL are required, it
 * starts in a loading state, and every optional field is null until it is known.
 */
package com.lanmelia.client.ui.vod

data class VodDetailUiState(
    val title: String,
    val playUrl: String,
    val loading: Boolean = true,
    val poster: String? = null,
    val backdrop: String? = null,
    val plot: String? = null,
    val genre: String? = null,
    val releaseDate: String? = null,
    val duration: String? = null,
    val rating: String? = null,
    val cast: String? = null,
    val director: String? = null,
    val trailer: String? = null
)
