/*
 * Builds the catch-up route for one channel. It reads the stream id and decoded name from the
 * back-stack entry and waits for the archive length to load. It then creates a CatchupViewModel
 * keyed per stream and gives CatchupScreen a callback that queues one item and opens the VLC
 * player. Nothing is drawn while the session is missing or the day count is unknown.
 */
package com.lanmelia.client

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanmelia.client.data.xtream.ContentCache
import com.lanmelia.client.data.xtream.Session
import com.lanmelia.client.ui.catchup.CatchupScreen
import com.lanmelia.client.ui.catchup.CatchupViewModel
import com.lanmelia.client.ui.player.PlayQueue
import com.lanmelia.client.ui.player.QueueItem

/** Catch-up (TV retroativa) de um canal. Consulta o nº de dias do arquivo
 *  antes de montar a tela; se a consulta falhar, usa 0. */
internal class CatchupDestination(
    private val nav: NavHostController,
    private val sessionState: MutableState<Session?>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val session = sessionState.value ?: return
        val args = entry.arguments
        // A missing streamId argument falls back to 0, which still drives the effect and the model
        // key.
        val streamId = args?.getLong("streamId") ?: 0L
        val name = dec(args?.getString("name"))

        // Null means the lookup has not finished, and remember keeps the result across
        // recompositions.
        val archive = remember { mutableStateOf<Int?>(null) }
        LaunchedEffect(streamId) {
            archive.value = runCatching { ContentCache.archiveDays(streamId) }.getOrDefault(0)
        }
        // Returns early until the effect stores a value, so the view model is only built with a
        // known day count.
        val archiveDays = archive.value ?: return

        val create = remember(session, streamId, name, archiveDays) {
            { CatchupViewModel(session, streamId, name, archiveDays) }
        }
        // The key gives each channel its own model in the store, and the factory runs only when
        // that key has no model yet.
        val model = viewModel<CatchupViewModel>(
            key = "catchup-$streamId",
            factory = Factory(create),
        )
        // Replaces the play queue with a single item at index 0, pairing the channel name with the
        // programme title.
        val play = remember(name, nav) { { url: String, title: String ->
            PlayQueue.set(listOf(QueueItem(url, name, title, null)), 0)
            nav.navigate("player/VLC")
        } }
        CatchupScreen(model, play)
    }
}
