/*
 * Renders the VOD detail destination. It reads the shared session and the route arguments, then
 * builds a VodDetailViewModel. Its play callback fills PlayQueue with a single item before
 * navigating to the player route. A trailer id opens the trailer route, and nothing is drawn
 * without a session.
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
import com.lanmelia.client.data.xtream.Session
import com.lanmelia.client.ui.player.PlayQueue
import com.lanmelia.client.ui.player.QueueItem
import com.lanmelia.client.ui.vod.VodDetailScreen
import com.lanmelia.client.ui.vod.VodDetailViewModel
import com.lanmelia.client.data.local.Prefs

internal class AppRootVodDetailDestination(
    private val nav: NavHostController,
    private val context: Context,
    private val sessionState: MutableState<Session?>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Reading the MutableState here makes this destination recompose when a session appears.
        val s = sessionState.value ?: return
            // A missing vodId becomes 0L, and that value flows into both the view model and the
            // resume key.
            val vodId = entry.arguments?.getLong("vodId") ?: 0L
            val ext = entry.arguments?.getString("ext").dec()
            val name = entry.arguments?.getString("name").dec()
            // A blank icon becomes null, while ext and name are passed on as decoded, even when
            // they are empty.
            val icon = entry.arguments?.getString("icon").dec().takeIf { it.isNotBlank() }
            // viewModel uses this factory only if the entry has no VodDetailViewModel yet, so a
            // later key change does not replace an existing instance.
            val createVm =
                remember(s, vodId, ext, name, icon) {
                    { VodDetailViewModel(s, vodId, ext, name, icon) }
                }
            val vm =
                viewModel<VodDetailViewModel>(
                    factory = Factory(createVm),
                )
            // onPlay queues exactly one item at index 0, keyed for resume by vodId (vodId 42 gives
            // "vod_42"). It then navigates to "player/" followed by Prefs.playerVod(context).
            VodDetailScreen(
                model = vm,
                onBack = { nav.popBackStack() },
                onPlay = { st ->
                    PlayQueue.set(
                        listOf(
                            QueueItem(
                                url = st.playUrl,
                                title = st.title,
                                subtitle = st.genre,
                                icon = st.poster,
                                resumeKey = "vod_$vodId",
                            ),
                        ),
                        0,
                    )
                    nav.navigate("player/" + Prefs.playerVod(context))
                },
                onTrailerId = { id -> nav.navigate("trailer/$id") },
            )
    }
}
