/*
 * Shows the radio destination by reusing the live channel list in radio mode, with the session and
 * a refresh counter read from shared state. Tapping an item navigates to a radio route built from
 * the item's id, title and icon.
 */
package com.lanmelia.client

import android.app.Application
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanmelia.client.data.xtream.Session
import com.lanmelia.client.ui.channels.ChannelListScreen
import com.lanmelia.client.ui.channels.ChannelListViewModel
import com.lanmelia.client.ui.channels.GridItem
import com.lanmelia.client.ui.home.ContentType

internal class AppRootRadioEntry(
    private val app: Application,
    private val nav: NavHostController,
    private val sessionState: MutableState<Session?>,
    private val refreshKeyState: MutableState<Int>,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
    ) {
        // Without a session, nothing is rendered for this destination.
        val session = sessionState.value ?: return
        val factoryRefreshKey = refreshKeyState.value
        run {
            // The key includes the refresh counter, so changing refreshKeyState yields a new key
            // and viewModel() builds a fresh instance, for example radio-0 and then radio-1.
            val radioKey = "radio-$factoryRefreshKey"
            // Radio reuses the live channel list view model in radio mode.
            val radioCreate = remember(app, session) {
                {
                    ChannelListViewModel(
                        app = app,
                        session = session,
                        type = ContentType.LIVE,
                        radio = true,
                    )
                }
            }
            val vm: ChannelListViewModel = viewModel(
                key = radioKey,
                factory = Factory(radioCreate),
            )
            val onItemClick: (GridItem) -> Unit =
                remember(nav) {
                    { item ->
                        val route =
                            "radio/${item.id}/${item.title.enc()}/${(item.icon ?: "").enc()}"
                        nav.navigate(route)
                    }
                }
            ChannelListScreen(
                vm = vm,
                onOpenItem = onItemClick,
            )
        }
    }
}
