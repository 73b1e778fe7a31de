package com.lanmelia.client.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView

/** Keeps the screen on while the composable is in composition. */
@Composable
fun KeepScreenOn() {
    val view = LocalView.current
    // Keyed on the view, so a new view gets the flag and the old one loses it.
    DisposableEffect(view) {
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }
}
