/*
 * Keeps one movie's detail state in a StateFlow that is seeded from listing data, so a title,
 * poster and play URL exist before any network reply. Construction starts a single load. On
 * success the state is rebuilt from provider fields, each cleaned and falling back to listing
 * values. On failure only loading is cleared.
 */
package com.lanmelia.client.ui.vod

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.lanmelia.client.Services
import com.lanmelia.client.data.xtream.Session

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Loads the details of a single movie from the provider (including its container
 * extension for the stream URL) and bundles them with a play URL.
 */
class VodDetailViewModel(
    private val session: Session,
    private val vodId: Long,
    ext: String,
    private val name: String,
    private val listIcon: String?
) : ViewModel() {
    /**
     * The mp4 default applies only when the listing extension is blank.
     */
    private val _state = MutableStateFlow(
        VodDetailUiState(
            title = name,
            // Initial URL with the extension from the listing; will be refined after `load`.
            playUrl = session.vodUrl(vodId, ext.ifBlank { "mp4" }),
            poster = listIcon
        )
    )
    /**
     * A read-only view for the UI, and all writes go through _state.
     */
    val state: StateFlow<VodDetailUiState> = _state

    /**
     * This must come after _state, because init blocks and property initializers run in
     * declaration order.
     */
    init { load(ext) }

    private fun load(fallbackExt: String) {
        viewModelScope.launch {
            try {
                val info = Services.xtream.vodInfo(session, vodId)
                // The provider extension wins when it is non-blank. If it is "mkv" the URL uses
                // mkv, and if both it and the listing value are blank, "mp4" is used.
                val ext = info.movieData?.containerExtension?.takeIf { it.isNotBlank() } ?: fallbackExt
                _state.value = _state.value.copy(
                    title = info.movieData?.name ?: name,
                    playUrl = session.vodUrl(vodId, ext.ifBlank { "mp4" }),
                    loading = false,
                    poster = info.info?.movieImage.clean() ?: listIcon,
                    backdrop = info.info?.backdropPath?.firstOrNull().clean()
                        ?: info.info?.movieImage.clean() ?: listIcon,
                    plot = info.info?.plot.clean() ?: info.info?.description.clean(),
                    genre = info.info?.genre.clean(),
                    releaseDate = info.info?.releaseDate.clean(),
                    duration = info.info?.duration.clean(),
                    rating = info.info?.rating.clean(),
                    cast = info.info?.cast.clean(),
                    director = info.info?.director.clean(),
                    trailer = info.info?.youtubeTrailer.clean()
                )
            } catch (_: Exception) {
                // The seeded title, URL and poster stay in place.
                _state.value = _state.value.copy(loading = false)
            }
        }
    }

    /**
     * Blank, "0" and "null" all become null, so the ?: fallbacks above take over. For example, a
     * rating of "0" ends up null.
     */
    private fun String?.clean(): String? = this?.takeIf { it.isNotBlank() && it != "0" && it != "null" }
}
