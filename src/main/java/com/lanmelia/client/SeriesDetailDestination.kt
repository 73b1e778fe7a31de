/*
 * Shows one series' details and, on play, turns its episode list into the shared play queue before
 * opening the player. Everything depends on the session held in sessionState. The ViewModel comes
 * from a factory built with that session and the route's id, name and cover, and the player engine
 * is read from Prefs when play is tapped.
 */
package com.lanmelia.client

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanmelia.client.data.local.Prefs
import com.lanmelia.client.data.xtream.Session
import com.lanmelia.client.ui.player.PlayQueue
import com.lanmelia.client.ui.player.QueueItem
import com.lanmelia.client.ui.series.SeriesDetailScreen
import com.lanmelia.client.ui.series.SeriesDetailViewModel

/**
 * Destino SeriesDetail (scope AnimatedContentScope.invoke). Crea el ViewModel de la serie
 * y, al reproducir, arma la cola de episodios y abre el reproductor.
 */
internal class SeriesDetailDestination(
    private val nav: NavHostController,
    private val context: Context,
    private val sessionState: MutableState<Session?>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
            // Renders nothing while there is no session; reading sessionState here recomposes this
            // destination once a session is set.
            val session = sessionState.value ?: return
            // A missing seriesId argument becomes 0L instead of failing.
            val seriesId = entry.arguments?.getLong("seriesId") ?: 0L
            val name = dec(entry.arguments?.getString("name"))
            // A blank cover becomes null, so only a non-blank value reaches the ViewModel.
            val cover = dec(entry.arguments?.getString("cover")).takeIf { it.isNotBlank() }

            // The creator lambda is remembered against all four inputs, so recompositions reuse it
            // until one of them changes.
            val vm = viewModel<SeriesDetailViewModel>(
                factory = Factory(
                    remember(session, seriesId, name, cover) {
                        { SeriesDetailViewModel(session, seriesId, name, cover) }
                    }
                ),
            )

            // On play, each episode becomes a queue item keyed "ep_" plus its id, using its own
            // image or else the series cover. The queue is set before navigating because the
            // player route carries only the engine name.
            SeriesDetailScreen(
                vm = vm,
                onBack = { nav.popBackStack() },
                onPlay = { episodes, index, st ->
                    val items = episodes.map { r ->
                        QueueItem(r.playUrl,
                            "${st.title} - ${r.title}",
                            "Temporada ${r.season} • Episódio ${r.number}",
                            r.image ?: st.cover, "ep_${r.id}")
                    }
                    PlayQueue.set(items, index)
                    nav.navigate("player/${Prefs.playerSeries(context)}")
                },
                onTrailer = { key -> nav.navigate("trailer/$key") },
            )
    }
}
