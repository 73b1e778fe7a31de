/*
 * Wraps the other-settings screen as a navigation destination whose only action is popping back to
 * the previous entry.
 */
package com.lanmelia.client

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.lanmelia.client.ui.settings.OtherSettingsScreen

class OtherSettingsRoute(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Remembered per controller so recomposition passes the same callback instance.
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        OtherSettingsScreen(onBack)
    }
}
