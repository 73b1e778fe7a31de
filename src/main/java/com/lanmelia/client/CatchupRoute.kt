/*
 * Shows live channels in catch-up mode and, when one is picked, navigates to that channel's
 * catch-up route using its id and title. Nothing is drawn until a session exists.
 */
package com.lanmelia.client

import android.app.Application
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.lanmelia.client.data.xtream.Session
import com.lanmelia.client.ui.channels.ChannelListScreen
import com.lanmelia.client.ui.channels.ChannelListViewModel
import com.lanmelia.client.ui.home.ContentType

/** Route de catchup: lista canais ao vivo e navega para a rota de catchup do canal escolhido. */
@Composable
internal fun CatchupRoute(
    app: Application,
    nav: NavHostController,
    sessionState: MutableState<Session?>,
    refreshKeyState: MutableState<Int>
) {
    val s = sessionState.value ?: return
    val refreshKey = refreshKeyState.value
    // The key includes the refresh counter, so bumping it creates a new view model instead of
    // reusing the cached one.
    val vm: ChannelListViewModel = viewModel(
        key = "catchup-$refreshKey",
        factory = Factory { ChannelListViewModel(app, s, ContentType.LIVE, catchup = true) }
    )
    // The title goes through enc before it is placed in the route path.
    ChannelListScreen(
        vm = vm,
        onOpenItem = { item -> nav.navigate("catchup/${item.id}/${enc(item.title)}") }
    )
}
