/*
 * Advances the hero carousel one page every six seconds, but only while rowFocus is null and
 * suppressScroll is false.
 */
package com.lanmelia.client.ui.home

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Scorrimento automatico dell'hero carousel (suppress-aware). */
@Composable
fun HeroAutoScroll(
    count: Int,
    rowFocus: MutableState<Int?>,
    suppressScroll: MutableState<Boolean>,
    pager: PagerState,
) {
    // The effect is keyed on pager only, so a later change of count does not restart the loop.
    LaunchedEffect(pager) {
        // With zero or one hero there is nothing to rotate.
        if (count <= 1) return@LaunchedEffect
        while (true) {
            delay(6000)
            if (rowFocus.value == null && suppressScroll.value == false) {
                try {
                    // currentPage + 1 keeps growing, and HeroPagerPage maps it back onto the list
                    // with page % count. A failed or interrupted animation is ignored, and the
                    // loop waits for the next tick.
                    pager.animateScrollToPage(pager.currentPage + 1)
                } catch (_: Throwable) {
                }
            }
        }
    }
}
