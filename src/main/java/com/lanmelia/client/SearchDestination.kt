/*
 * Hosts the global search route. A SearchViewModel is built from the current session through
 * Factory, and SearchScreen gets a back callback and a handler that routes each result by its
 * content type. Nothing is drawn until a session exists.
 */
package com.lanmelia.client

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanmelia.client.data.xtream.Session
import com.lanmelia.client.ui.channels.CAT_ALL
import com.lanmelia.client.ui.home.ContentType
import com.lanmelia.client.ui.search.SearchResult
import com.lanmelia.client.ui.search.SearchScreen
import com.lanmelia.client.ui.search.SearchViewModel

/** Pesquisa global. Ao escolher um resultado, abre o canal, o filme ou a
 *  série correspondente. */
internal class SearchDestination(
    private val nav: NavHostController,
    private val sessionState: MutableState<Session?>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val session = sessionState.value ?: return
        val create = remember(session) {
            { SearchViewModel(session) }
        }
        // With no key, the model is stored under the default key for its class, so the factory
        // runs only the first time.
        val model = viewModel<SearchViewModel>(factory = Factory(create))
        val back = remember(nav) { { nav.popBackStack(); Unit } }
        val open = remember(nav) { { r: SearchResult ->
            when (r.type) {
                // Live results open through the all-channels category, with the result's id passed
                // along.
                ContentType.LIVE -> openLive(nav, CAT_ALL, "TODOS OS CANAIS", r.id)
                ContentType.VOD -> openVod(nav, r.id, r.ext, r.title, r.icon)
                ContentType.SERIES -> openSeries(nav, r.id, r.title, r.icon)
            }
            // Unit keeps the lambda's return type fixed whatever the open helpers return.
            Unit
        } }
        SearchScreen(model, back, open)
    }
}
