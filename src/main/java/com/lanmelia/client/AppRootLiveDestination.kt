/*
 * Renders the live-player destination. It reads the shared session and the route arguments, builds
 * a LivePlayerViewModel for the chosen stream and a HomeViewModel for its notice, and passes both
 * to NewLivePlayerScreen. When there is no session it draws nothing.
 */
package com.lanmelia.client

import android.app.Application
import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanmelia.client.data.local.Prefs
import com.lanmelia.client.data.xtream.Session
import com.lanmelia.client.ui.channels.CAT_ALL
import com.lanmelia.client.ui.home.HomeViewModel
import com.lanmelia.client.ui.live.LivePlayerViewModel
import com.lanmelia.client.ui.live.NewLivePlayerScreen

/**
 * Implemented as a composable function value so an instance can be handed over directly as a
 * destination's content; it holds the application, context, nav controller and shared session
 * state.
 */
internal class AppRootLiveDestination(
    private val app: Application,
    private val context: Context,
    private val nav: NavHostController,
    private val sessionState: MutableState<Session?>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Reading the MutableState here means this destination recomposes once a session is set
        // later.
        val s = sessionState.value ?: return
            // A missing or blank catId falls back to CAT_ALL, e.g. "" becomes CAT_ALL.
            val catId = entry.arguments?.getString("catId").dec().takeIf { it.isNotBlank() } ?: CAT_ALL
            val catName = entry.arguments?.getString("catName").dec()
            val streamId = entry.arguments?.getLong("streamId") ?: 0L
            // The lambda is rebuilt when any key changes, but viewModel only calls the factory
            // when this back-stack entry holds no LivePlayerViewModel yet.
            val createVm =
                remember(app, s, catId, catName, streamId) {
                    { LivePlayerViewModel(app, s, catId, catName, streamId) }
                }
            val vm =
                viewModel<LivePlayerViewModel>(
                    factory = Factory(createVm),
                )
            // The HomeViewModel is scoped to this entry and is used here only for its notice.
            val createHomeVm =
                remember(s, context) {
                    { HomeViewModel(s, Prefs.deviceId(context)) }
                }
            val homeVm =
                viewModel<HomeViewModel>(
                    factory = Factory(createHomeVm),
                )
            val notice by homeVm.notice.collectAsStateWithLifecycle()
            // With no notice there is no announcement, and both timings fall back to 0L.
            NewLivePlayerScreen(
                vm = vm,
                announcement = notice?.announcement,
                onBack = { nav.popBackStack() },
                annDisappearMs = notice?.annDisappearMs ?: 0L,
                annIntervalMs = notice?.annIntervalMs ?: 0L,
            )
    }
}
