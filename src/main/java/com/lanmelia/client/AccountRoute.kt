/*
 * Turns a navigation back-stack entry into the account screen, passing the current session and a
 * back callback that pops the navigation stack.
 */
package com.lanmelia.client

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.lanmelia.client.data.xtream.Session
import com.lanmelia.client.ui.settings.AccountScreen

class AccountRoute(
    private val nav: NavHostController,
    private val sessionState: MutableState<Session?>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // With no session nothing is drawn; reading the state also recomposes this route once a
        // session appears.
        val session = sessionState.value ?: return
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        AccountScreen(session, onBack)
    }
}
