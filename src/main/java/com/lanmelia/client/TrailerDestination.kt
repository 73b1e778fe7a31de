/*
 * Shows the trailer for the route's videoId argument, with a back action that pops this
 * destination.
 */
package com.lanmelia.client

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanmelia.client.ui.trailer.TrailerScreen

/**
 * Destino Trailer (scope AnimatedContentScope.invoke). Lee el route "videoId".
 */
internal class TrailerDestination(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
            // With no arguments or no videoId key, the screen gets an empty string instead of
            // null.
            TrailerScreen(
                videoId = entry.arguments?.getString("videoId") ?: "",
                onBack = { nav.popBackStack() },
            )
    }
}
