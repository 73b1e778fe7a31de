package com.lanmelia.client

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanmelia.client.ui.settings.SpeedTestScreen

/** Speed-test route; going back pops the navigation stack. */
internal fun speedTestRoute(
    nav: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    SpeedTestScreen({ nav.popBackStack() })
}
