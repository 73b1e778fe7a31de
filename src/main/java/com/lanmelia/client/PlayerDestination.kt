/*
 * Shows the player screen for the current back-stack entry, passing the route's engine choice and
 * a back action that pops this destination off the navigation stack.
 */
package com.lanmelia.client

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanmelia.client.ui.player.PlayerScreen

/** Destino Player (scope AnimatedContentScope.invoke). Lee el route "engine". */
internal class PlayerDestination(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Missing arguments or a missing engine key both fall back to "EXO".
        val engine = entry.arguments?.getString("engine") ?: "EXO"
        PlayerScreen(
            engine = engine,
            onBack = { nav.popBackStack() },
        )
    }
}
