/*
 * Tells a scrolling container how far to move to reveal a child: only by the amount that
 * overflows, animated with a 110 ms tween.
 */
package com.lanmelia.client.ui.home

// Быстрый bringIntoView: прокрутка только на недостающее расстояние
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
class QuickBringIntoViewSpec : androidx.compose.foundation.gestures.BringIntoViewSpec {
    override val scrollAnimationSpec: androidx.compose.animation.core.AnimationSpec<Float> =
        androidx.compose.animation.core.tween(durationMillis = 110,
            easing = androidx.compose.animation.core.LinearOutSlowInEasing)

    /**
     * Example with container 400: offset -30 scrolls -30; offset 380 and size 100 scrolls 80; a
     * child that is fully visible gives 0.
     */
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float {
        val end = offset + size
        return when {
            offset >= 0 && end <= containerSize -> 0f
            offset < 0 -> offset
            else -> end - containerSize
        }
    }
}
