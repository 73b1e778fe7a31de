/*
 * Shows the programme guide for the current session and opens the live player with the category
 * and stream the guide reports for the chosen channel.
 */
package com.lanmelia.client

import android.app.Application
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.lanmelia.client.data.xtream.Session
import com.lanmelia.client.ui.epg.EpgScreen
import com.lanmelia.client.ui.epg.EpgViewModel

/** Route do EPG: ao escolher um canal, abre o player ao vivo. */
@Composable
internal fun EpgRoute(app: Application, nav: NavHostController, sessionState: MutableState<Session?>) {
    val s = sessionState.value ?: return
    // No key is given, so the default view model for this owner is reused across recompositions.
    val vm: EpgViewModel = viewModel(factory = Factory { EpgViewModel(app, s) })
    EpgScreen(vm, onPlayChannel = { catId, catName, streamId ->
        appRootOpenLive(nav, catId, catName, streamId)
    })
}
