/*
 * Wraps the recordings screen as a navigation destination, giving it only a back callback that
 * pops the navigation stack.
 */
package com.lanmelia.client

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.lanmelia.client.ui.rec.RecordingsScreen

class RecordingsRoute(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Rebuilt only when the controller changes.
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        RecordingsScreen(onBack)
    }
}
