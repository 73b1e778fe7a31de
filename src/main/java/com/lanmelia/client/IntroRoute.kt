/*
 * Shows the intro screen and, when it reports completion, records the intro as shown and moves to
 * the boot destination.
 */
package com.lanmelia.client

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.lanmelia.client.ui.intro.IntroScreen

class IntroRoute(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onFinished =
            remember(nav) {
                {
                    IntroState.setShown(true)
                    nav.navigate("boot") {
                        // Removing intro from the back stack keeps back presses on boot from
                        // returning to it.
                        popUpTo("intro") { inclusive = true }
                    }
                }
            }
        IntroScreen("http://media.example/api/intro.php", onFinished)
    }
}
