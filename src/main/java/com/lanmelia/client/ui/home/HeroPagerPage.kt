/*
 * Draws one hero carousel page as a full-size backdrop image under two gradient overlays. The page
 * index is wrapped onto heroItems. The backdrop comes from the state's heroInfo map, which
 * HeroInfoLoader fills through ensureHeroInfo.
 */
package com.lanmelia.client.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage

/** Singola pagina dell'hero carousel. */
@Composable
fun HeroPagerPage(
    heroItems: List<HeroItem>,
    count: Int,
    state: State<NewHomeState>,
    pagerScope: PagerScope,
    page: Int
) {
    // Wraps the index: with count 5, page 7 shows heroItems[2]. count must be above zero, or the
    // modulo throws.
    val hero = heroItems[page % count]
    val gi = hero.item
    // Falls back to the item's icon until heroInfo holds a backdrop for this key. Reading
    // state.value here recomposes the page when that backdrop arrives.
    val backdrop = state.value.heroInfo[hero.key]?.backdrop ?: gi.icon
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Crop scales the image to fill the box and trims the overflow.
        AsyncImage(backdrop, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        // Box children draw in order, so this horizontal gradient lies over the image. It runs
        // from Bg at the start edge, through a partly transparent tint, to clear.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.horizontalGradient(listOf(Bg, Color(0x99060B18), Color.Transparent))
                )
        )
        // This vertical gradient is drawn last: tinted at the top, clear in the middle and Bg at
        // the bottom.
        Box(
            Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(listOf(Color(0x66060B18), Color.Transparent, Bg)))
        )
    }
}
