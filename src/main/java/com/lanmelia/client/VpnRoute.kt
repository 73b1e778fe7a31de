/*
 * Shows the VPN screen for the current session, with a view model obtained through viewModel and a
 * factory over a creation lambda, plus a back callback that pops the stack.
 */
package com.lanmelia.client

import android.app.Application

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.lanmelia.client.data.xtream.Session
import com.lanmelia.client.ui.vpn.VpnScreen
import com.lanmelia.client.ui.vpn.VpnViewModel

class VpnRoute(
    private val app: Application,
    private val nav: NavHostController,
    private val sessionState: MutableState<Session?>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val session = sessionState.value ?: return
        val create: () -> ViewModel = remember(app, session) { { VpnViewModel(app, session) } }
        // viewModel reuses any instance already stored for this owner, so the lambda runs only on
        // first creation and a later session keeps the old model.
        val vm: VpnViewModel =
            viewModel(
                factory = Factory(create),
            )
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        VpnScreen(vm, onBack)
    }
}
