/*
 * Shows player settings for an engine name taken from the navigation arguments, with a back action
 * that pops the stack.
 */
package com.lanmelia.client

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.lanmelia.client.ui.settings.PlayerSettingsScreen

class PlayerSettingsRoute(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing bundle or a missing engine argument both fall back to EXO.
        val engine = entry.arguments?.getString("engine") ?: "EXO"
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        PlayerSettingsScreen(engine, onBack)
    }
}
