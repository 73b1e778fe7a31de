/*
 * Builds a remote-focus modifier in which a remembered flag follows focus. That flag drives both a
 * layer scale and a border that is added only while focused.
 */
package com.lanmelia.client.ui.common

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/**
 * Focus indicator for TV remotes: an accent border plus a scale-up
 * while the item has focus.
 */
fun Modifier.tvFocus(
    shape: Shape = RoundedCornerShape(12.dp),
    scale: Float = 1.06f,
    color: Color = Color(0xFF35C7D6),
): Modifier = composed {
    var focused by remember { mutableStateOf(false) }
    // snap() makes the scale jump straight to 1.06 by default, or back to 1, with no animated
    // tween.
    val s = animateFloatAsState(
        targetValue = if (focused) scale else 1f,
        animationSpec = snap(),
        label = "tvFocusScale",
    )
    // hasFocus is also true when a child holds focus, so a container lights up for its focused
    // descendants.
    onFocusChanged { focused = it.hasFocus }
        .graphicsLayer { scaleX = s.value; scaleY = s.value }
        .then(
            if (focused) Modifier.border(3.dp, color, shape) else Modifier
        )
}
