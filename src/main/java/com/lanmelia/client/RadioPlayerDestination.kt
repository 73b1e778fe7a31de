/*
 * Shows the radio station now playing. The stream URL is the session's live URL for the streamId
 * in the stream type saved in Prefs, and the name and icon are decoded from the route arguments.
 * Without a session nothing is drawn.
 */
package com.lanmelia.client

import android.app.Application
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanmelia.client.data.local.Prefs
import com.lanmelia.client.data.xtream.Session
import com.lanmelia.client.ui.radio.RadioPlayerScreen

/** Tela da estação de rádio em reprodução. O URL do fluxo é montado a partir
 *  do `streamId` recebido. */
internal class RadioPlayerDestination(
    private val app: Application,
    private val nav: NavHostController,
    private val sessionState: MutableState<Session?>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val session = sessionState.value ?: return
        val args = entry.arguments
        val streamId = args?.getLong("streamId") ?: 0L
        // Prefs is read on every recomposition, not remembered, so the current stream-type setting
        // is used each time.
        val stationUrl = session.liveUrl(streamId, Prefs.streamType(app))
        val stationName = dec(args?.getString("name"))
        // A blank or missing icon becomes null, so the screen gets no image URL.
        val stationIcon = dec(args?.getString("icon")).ifBlank { null }
        // The trailing Unit discards popBackStack's Boolean so the lambda fits onBack, and
        // remember keeps one instance while nav is unchanged.
        val back = remember(nav) { { nav.popBackStack(); Unit } }
        RadioPlayerScreen(
            url = stationUrl,
            name = stationName,
            imageUrl = stationIcon,
            onBack = back,
        )
    }
}
