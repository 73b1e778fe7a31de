/*
 * Builds the catalog list for one content type read from the navigation arguments, and sends each
 * opened item to the live, VOD or series opener for that type. Opening an item records it in the
 * view model before navigating.
 */
package com.lanmelia.client

import android.app.Application
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanmelia.client.data.xtream.Session
import com.lanmelia.client.ui.channels.CAT_ALL
import com.lanmelia.client.ui.channels.ChannelListViewModel
import com.lanmelia.client.ui.home.ContentType
import com.lanmelia.client.ui.home.NewCatalogScreen

/** Route de lista de conteúdo (live/vod/series): [ChannelListViewModel] usando o novo catálogo. */
@Composable
internal fun ChannelListRoute(
    app: Application,
    nav: NavHostController,
    entry: NavBackStackEntry,
    sessionState: MutableState<Session?>,
    refreshKeyState: MutableState<Int>
) {
    val s = sessionState.value ?: return
    // A missing type argument falls back to LIVE, while an unknown name makes valueOf throw
    // IllegalArgumentException.
    val type = ContentType.valueOf(entry.arguments?.getString("type") ?: "LIVE")
    val favOnly = entry.arguments?.getBoolean("fav") ?: false
    val refreshKey = refreshKeyState.value
    // Keyed by type, favourites flag and refresh counter, so each combination keeps its own state
    // and a refresh forces a new instance.
    val vm: ChannelListViewModel = viewModel(
        key = "channels-$type-$favOnly-$refreshKey",
        factory = Factory { ChannelListViewModel(app, s, type, favOnly) }
    )
    NewCatalogScreen(
        vm = vm,
        onOpenItem = { item ->
            vm.noteOpened(item)
            val selectedCat = vm.state.value.selectedCat
            when (type) {
                // The category is read at click time, and with none selected CAT_ALL and an empty
                // name are passed.
                ContentType.LIVE -> appRootOpenLive(nav, selectedCat?.id ?: CAT_ALL, selectedCat?.name.orEmpty(), item.id)
                ContentType.VOD -> appRootOpenVod(nav, item.id, item.ext, item.title, item.icon)
                // Series items need no extension, unlike VOD, which also passes item.ext.
                ContentType.SERIES -> appRootOpenSeries(nav, item.id, item.title, item.icon)
            }
        },
        onBack = { nav.popBackStack() },
    )
}
