/*
 * Renders the top item of the home list: a full-width spinner while the state is loading, then a
 * looping hero carousel with a search box, the current title's details, Watch and Trailer buttons
 * and page dots. NewHomeItemContent reads everything from stateDelegate on each recomposition. It
 * reports each newly shown hero to the view model and sends clicks out through the callbacks it
 * was built with. The bannerKeys extension ties the two hero buttons to the pager: Left and Right
 * either move focus between Watch and Trailer or page the carousel.
 */
package com.lanmelia.client.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanmelia.client.R
import com.lanmelia.client.ui.channels.GridItem
import com.lanmelia.client.ui.common.QText
import com.lanmelia.client.ui.common.tvFocus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Built once with the list's shared focus and scroll state and then called per lazy item through
 * invoke. vediFocus and trailerFocus must be the requesters of the Watch and Trailer buttons,
 * because each button's key handler moves focus to the other through them.
 */
internal class NewHomeItemContent(
    private val rowFocus: MutableState<Int?>,
    private val suppressScroll: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val screenH: Int,
    private val vm: NewHomeViewModel,
    private val heroH: Dp,
    private val stateDelegate: State<NewHomeState>,
    private val onSearch: () -> Unit,
    private val vediFocus: FocusRequester,
    private val onOpenSeries: (GridItem) -> Unit,
    private val onOpenVod: (GridItem) -> Unit,
    private val trailerFocus: FocusRequester,
    private val onTrailer: (String) -> Unit,
) {

    /**
     * Returns false instead of throwing when requestFocus fails. When this is used as a bannerKeys
     * handler, that false leaves the key unconsumed, so the default focus search handles it.
     */
    private fun requestFocusSafely(requester: FocusRequester): Boolean = runCatching {
        requester.requestFocus()
    }.isSuccess

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // This builds the same focus-scroll modifier that the other rows use from the shared
        // rowFocus, suppressScroll, scope and listState, and passes 0 as its last argument.
        val modifier = newHomeScreenFocusScroll(rowFocus, suppressScroll, scope, listState, 0)

        Column(modifier) {
            // Loading
            if (stateDelegate.value.loading) Box(
                Modifier
                    .fillMaxWidth()
                    .height((screenH - 8).dp),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = Teal)
            }

            if (!stateDelegate.value.loading && stateDelegate.value.heroItems.isNotEmpty()) {
                val heroItems = stateDelegate.value.heroItems
                val size = heroItems.size

                // Gives the pager an effectively endless loop by starting in the middle of many
                // repeats. With 5 items there are 10000 pages and paging starts at 5000; since
                // 5000 % 5 = 0, the first item shows first and the user can page either way for a
                // long time. A single item gets one page, so it cannot be swiped.
                val virtualCount = if (size > 1) size * 2000 else 1
                val initialPage = if (size > 1) size * 1000 else 0

                val pagerState = rememberPagerState(
                    pageCount = { virtualCount },
                    initialPage = initialPage
                )

                // Maps the virtual page back to a real item, for example page 5003 with 5 items
                // gives index 3. The size check only avoids a division by zero, because this block
                // runs only for a non-empty list.
                val realIndex = if (size > 0) pagerState.currentPage % size else 0
                val hi = heroItems[realIndex]
                val g = hi.item
                // May be null when no details have loaded for this key. The meta line, plot and
                // Trailer button then simply drop out.
                val hinfo = stateDelegate.value.heroInfo[hi.key]

                // This is keyed on the item key, so it fires once each time a different hero
                // becomes current and not on every recomposition.
                LaunchedEffect(hi.key) { vm.onHeroShown(hi) }

                // Rotates every 6 s while no row holds focus (rowFocus keeps row indexes only).
                HeroAutoScroll(size, rowFocus, suppressScroll, pagerState)

                Box(Modifier.fillMaxWidth().height(heroH), contentAlignment = Alignment.TopStart) {

                    HorizontalPager(
                        state = pagerState,
                        modifier = Modifier.fillMaxSize()
                    ) { page ->
                        HeroPagerPage(heroItems, size, stateDelegate, this, page)
                    }
                    // Search box at the top right of the hero
                    Row(modifier = Modifier.fillMaxWidth().padding(start = 32.dp, top = 20.dp, end = 32.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The weighted spacer pushes the fixed 300 dp search box to the right
                        // edge.
                        Spacer(modifier = Modifier.weight(1f))
                        Row(
                            modifier = Modifier.width(300.dp)
                                .tvFocus(RoundedCornerShape(12.dp), 1.04f)
                                .clip(RoundedCornerShape(12.dp))
                                .background(Color(0x59000000))
                                .border(1.dp, Color(0x24FFFFFF), RoundedCornerShape(12.dp))
                                .clickable(onClick = onSearch)
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            NavIcon(NavIconKind.SEARCH, Muted, 22.dp)
                            QText("  " + stringResource(R.string.search_hint), color = Muted, fontSize = 16.sp)
                        }
                    }
                    // Left overlay: movie info
                    Column(Modifier.align(Alignment.BottomStart).padding(start = 32.dp, end = 32.dp, bottom = 20.dp).fillMaxWidth(0.62f)) {
                        val kind = stringResource(if (hi.isSeries) R.string.badge_series else R.string.badge_film)
                        QText(
                            g.title,
                            fontSize = 34.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            lineHeight = 38.sp
                        )
                        Spacer(Modifier.height(6.dp))
                        QText(
                            kind.uppercase() + (hinfo?.meta?.let { "  ·  $it" } ?: ""),
                            color = Muted,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        hinfo?.plot?.let {
                            Spacer(Modifier.height(8.dp))
                            QText(it, color = Color(0xFFB9C6D6), fontSize = 15.sp, maxLines = 1, lineHeight = 20.sp)
                        }
                        Spacer(Modifier.height(14.dp))
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            val buttonFocus = Modifier.focusRequester(vediFocus)
                            // Moving right goes to the trailer button, only when there is one
                            val buttonRight: (() -> Boolean)? = if (hinfo?.trailerId != null) { { requestFocusSafely(trailerFocus) } } else null
                            // The focus requester and key handling are attached ahead of the click
                            // handler, so Left and Right are seen before any other handling on
                            // this button.
                            val buttonMod = buttonFocus.bannerKeys(pagerState, scope, buttonRight).tvFocus(RoundedCornerShape(11.dp), 1.06f, Color.White).clip(RoundedCornerShape(11.dp)).background(Orange)
                            // A series item goes to onOpenSeries and every other item goes to
                            // onOpenVod, both with the same GridItem.
                            Row(buttonMod.clickable { if (hi.isSeries) onOpenSeries(g) else onOpenVod(g) }.padding(horizontal = 24.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                                QText("▶  " + stringResource(R.string.btn_watch), color = Color(0xFF0A0A0A), fontSize = 17.sp, fontWeight = FontWeight.Bold)
                            }
                            hinfo?.trailerId?.let {
                                // Moving left goes back to the watch button
                                val trailerMod = Modifier.focusRequester(trailerFocus).bannerKeys(pagerState, scope, null, { requestFocusSafely(vediFocus) }).tvFocus(RoundedCornerShape(11.dp), 1.06f).clip(RoundedCornerShape(11.dp)).border(1.5.dp, Color(0x4DFFFFFF), RoundedCornerShape(11.dp))
                                Row(trailerMod.clickable { onTrailer(it) }.padding(horizontal = 20.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                                    QText("▶  " + stringResource(R.string.btn_trailer), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                                }
                            }
                        }
                    }

                    // Dots: only for multiple items
                    if (size > 1) {
                        Row(Modifier.align(Alignment.BottomEnd).padding(end = 32.dp, bottom = 26.dp), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                            // The current item's dot is drawn 20 dp wide and teal, and the others
                            // are 7 dp and translucent white.
                            for (i in 0 until size) Box(Modifier.size(if (i == realIndex) 20.dp else 7.dp, 7.dp).clip(RoundedCornerShape(4.dp)).background(if (i == realIndex) Teal else Color(0x55ffffff)))
                        }
                    }
                }
            }

        }
    }
}

/**
 * The hero buttons' keys: [onRight]/[onLeft] take Right/Left first (moving between Watch and
 * Trailer); with no handler the key pages the hero. Up and Down go on to the default focus search.
 */
private fun Modifier.bannerKeys(
    pager: PagerState,
    scope: CoroutineScope,
    onRight: (() -> Boolean)? = null,
    onLeft: (() -> Boolean)? = null,
): Modifier =
    onPreviewKeyEvent { e ->
        if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent e.key == Key.DirectionLeft || e.key == Key.DirectionRight
        // Only KeyDown events get this far. Left and Right key-ups were already consumed above, so
        // a release never triggers a second action.
        when (e.key) {
            // A handler's Boolean is returned as it is, so it decides alone whether the key is
            // consumed and paging never runs while a handler exists. Without a handler, the scroll
            // is launched and the key is consumed at once.
            Key.DirectionRight -> onRight?.invoke() ?: run {
                scope.launch { scrollBannerForward(pager) }
                true
            }
            // This mirrors Right, using onLeft and paging the hero backward.
            Key.DirectionLeft -> onLeft?.invoke() ?: run {
                scope.launch { scrollBannerBack(pager) }
                true
            }
            else -> false
        }
    }
