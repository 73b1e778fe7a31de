/*
 * Builds the TV home screen: a navigation rail beside a vertical list that holds a hero block and
 * then rows of the latest films, the latest series and sports events, with an announcement bar
 * drawn on top. The view model's state decides which rows exist. Focus drives scrolling: each row
 * records itself in a shared focused-row index and scrolls the list to its own position. That
 * scrolling stays off until the first poster has taken the initial focus. A message dialog and a
 * read marker, kept in Prefs and compared with the PanelMqtt flow, decide whether the rail shows
 * an unread-message flag.
 */
package com.lanmelia.client.ui.home

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.lanmelia.client.R
import com.lanmelia.client.data.local.Prefs
import com.lanmelia.client.data.panel.PanelMqtt
import com.lanmelia.client.data.panel.SportEvent
import com.lanmelia.client.ui.channels.GridItem
import com.lanmelia.client.ui.common.PosterImage
import com.lanmelia.client.ui.common.QText
import com.lanmelia.client.ui.common.tvFocus
import com.lanmelia.client.ui.settings.InfoDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Used twice at startup: as the time limit for getting focus onto the first poster, and then as an
 * extra wait before the list resets to the top and scrolling turns on.
 */
private const val AUTO_FOCUS_GUARD_MS = 900L

internal val Bg = Color(0xFF060B18)
internal val Teal = Color(0xFF35C7D6)
internal val Orange = Color(0xFFFF8A00)
internal val Muted = Color(0xFF8FA3B8)
private val CardBg = Color(0x0DFFFFFF)
private val CardBorder = Color(0x17FFFFFF)
internal val PosterW = 124.dp
/**
 * Gives a 2:3 poster, 124 × 186 dp.
 */
internal val PosterH = PosterW * 1.5f

// Rolagem curta ao trazer um item focado para a área visível.
@OptIn(ExperimentalFoundationApi::class)
internal val QuickBringIntoView = object : BringIntoViewSpec {
    // PosterRow installs this through LocalBringIntoViewSpec, so moving between posters scrolls
    // the row in a 120 ms linear animation.
    override val scrollAnimationSpec: AnimationSpec<Float> = tween(durationMillis = 120, easing = LinearEasing)
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun NewHomeScreen(
    vm: NewHomeViewModel,
    onOpenSection: (ContentType, Boolean) -> Unit,
    onOpenEpg: () -> Unit,
    onOpenCatchup: () -> Unit,
    onOpenRadio: () -> Unit,
    onOpenReminders: () -> Unit,
    onOpenRecordings: () -> Unit,
    onOpenFavorites: () -> Unit = {},
    onRefresh: () -> Unit = {},
    expiry: String? = null,
    onSearch: () -> Unit,
    onOpenVpn: () -> Unit,
    onOpenSettings: () -> Unit,
    onAccount: () -> Unit,
    onOpenVod: (GridItem) -> Unit,
    onOpenSeries: (GridItem) -> Unit,
    onTrailer: (String) -> Unit,
    onPlaylists: () -> Unit = {},
    message: String? = null,
    announcement: String? = null,
    annDisappearMs: Long = 0L,
    annIntervalMs: Long = 0L,
) {
    // The State object is kept as well as its value because NewHomeItemContent receives the State
    // itself, while this function reads the value through `state`.
    val stateDelegate = vm.state.collectAsStateWithLifecycle()
    val state by stateDelegate
    val context = LocalContext.current
    // Together with lastRead and the message parameter, this decides whether the rail shows a
    // message as unread.
    val readMessage by PanelMqtt.readMessage.collectAsStateWithLifecycle()
    var showMessage by remember { mutableStateOf(false) }
    var lastRead by remember { mutableStateOf(Prefs.lastReadMessage(context)) }

    // On dismiss, the shown message is saved as read in Prefs and in lastRead, so the unread flag
    // clears at once without reading Prefs again.
    if (showMessage) {
        InfoDialog(
            context.getString(R.string.message),
            message?.let { "Mensagem\n$it" } ?: "Sem mensagens.",
        ) {
            showMessage = false
            if (message != null) {
                Prefs.setLastReadMessage(context, message)
                lastRead = message
            }
        }
    }

    val films = state.latest
    val screenHeightDp = LocalConfiguration.current.screenHeightDp
    // Takes 52% of the screen height, clamped to 240–392 dp. For example, 720 → 374.4 dp, 1080 →
    // 561.6 → 392 dp, and 400 → 208 → 240 dp.
    val heroHeight = (screenHeightDp * 0.52f).coerceIn(240f, 392f).dp
    val firstPoster = remember { FocusRequester() }
    val heroFocus = remember { FocusRequester() }
    val heroButtonFocus = remember { FocusRequester() }
    // Evita rolar a lista enquanto o foco inicial é posicionado.
    val suppressScroll = remember { mutableStateOf(true) }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Index of the list row that holds focus, or null when none does. The hero content also reads
    // and writes it.
    val focusedRow = remember { mutableStateOf<Int?>(null) }

    // The key is a Boolean, so the effect restarts only when readiness flips. It also runs when
    // the key is false, so the check inside is needed. If films never arrive, suppressScroll stays
    // true.
    LaunchedEffect(films.isNotEmpty() && !state.loading) {
        if (films.isEmpty() || state.loading) return@LaunchedEffect
        // requestFocus throws while the first poster isn't attached yet: its row is composed when
        // the list is measured, which can come after this effect starts, so the request is tried
        // again each frame for at most AUTO_FOCUS_GUARD_MS.
        withTimeoutOrNull(AUTO_FOCUS_GUARD_MS) {
            while (runCatching { firstPoster.requestFocus() }.isFailure) delay(16)
        }
        // Whether the request succeeded or timed out, the code waits one more guard period, jumps
        // back to the hero at index 0, and only then lets focus changes scroll the list. In total
        // this takes up to about 1.8 s.
        delay(AUTO_FOCUS_GUARD_MS)
        runCatching { listState.scrollToItem(0) }
        suppressScroll.value = false
    }

    // Keyed on the text, so a new announcement starts out visible again.
    var annVisible by remember(announcement) { mutableStateOf(announcement != null) }
    // Cycle: the bar shows, hides after annDisappearMs, then comes back after annIntervalMs, and
    // repeats. With 10000 and 60000 it is visible for 10 s, hidden for 60 s, visible for 10 s, and
    // so on. A disappear time of 0 or less keeps it showing, and an interval of 0 or less leaves
    // it hidden after the first hide.
    LaunchedEffect(announcement, annDisappearMs, annIntervalMs) {
        if (announcement == null) return@LaunchedEffect
        annVisible = true
        if (annDisappearMs <= 0L) return@LaunchedEffect
        delay(annDisappearMs)
        while (true) {
            annVisible = false
            if (annIntervalMs <= 0L) return@LaunchedEffect
            delay(annIntervalMs)
            annVisible = true
            if (annDisappearMs <= 0L) break
            delay(annDisappearMs)
        }
    }

    // Marca a linha focada e rola a lista até ela.
    fun focusScroll(index: Int): Modifier =
        Modifier.onFocusChanged {
            if (it.hasFocus) {
                focusedRow.value = index
            } else if (focusedRow.value == index) {
                focusedRow.value = null
            }
            if (it.hasFocus && !suppressScroll.value) {
                // The scroll is skipped while suppressScroll is true, so initial focus placement
                // does not move the list.
                scope.launch { listState.animateScrollToItem(index) }
            }
        }

    Box(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxSize().background(Bg)) {
            // The Boolean argument raises the unread flag only when a message exists and matches
            // neither the locally saved read message nor PanelMqtt's readMessage.
            AppNavRail(
                NavDest.HOME,
                { onOpenSection(ContentType.LIVE, false) },
                { onOpenSection(ContentType.VOD, false) },
                { onOpenSection(ContentType.SERIES, false) },
                onOpenEpg,
                onOpenCatchup,
                onOpenRadio,
                { onOpenSection(ContentType.LIVE, true) },
                onOpenReminders,
                onAccount,
                onOpenVpn,
                onOpenSettings,
                onOpenRecordings,
                message != null && message != lastRead && message != readMessage,
                { showMessage = true },
                expiry,
            )
            // Item keys stay fixed while the series and sports rows come and go, so the list keeps
            // each row's identity across state changes.
            LazyColumn(Modifier.fillMaxSize(), state = listState) {
                // NewHomeItemContent returns a function, which is invoked here with this item's
                // scope.
                item(key = "hero") {
                    // The extracted hero: heroFocus is its Watch button, heroButtonFocus its Trailer button.
                    NewHomeItemContent(
                        focusedRow, suppressScroll, scope, listState, screenHeightDp, vm, heroHeight, stateDelegate,
                        onSearch, heroFocus, onOpenSeries, onOpenVod, heroButtonFocus, onTrailer,
                    )(this)
                }
                // Once loading ends, the films row is shown even when films is empty. The series
                // and sports rows need a non-empty list.
                if (!state.loading) {
                    item(key = "films") {
                        PosterRow(
                            "Últimos filmes",
                            films,
                            18.dp,
                            modifier = focusScroll(1).focusProperties { up = heroFocus },
                            requester = firstPoster,
                            onClick = onOpenVod,
                        )
                    }
                }
                if (!state.loading && state.series.isNotEmpty()) {
                    item(key = "series") {
                        PosterRow(
                            "Últimas séries",
                            state.series,
                            18.dp,
                            modifier = focusScroll(2),
                            onClick = onOpenSeries,
                        )
                    }
                }
                if (!state.loading && state.sports.isNotEmpty()) {
                    item(key = "sports") {
                        // The sports row follows the series row, which is left out when empty.
                        Column(focusScroll(if (state.series.isNotEmpty()) 3 else 2)) {
                            QText(
                                "Jogos",
                                Modifier.padding(start = 32.dp, top = 18.dp, bottom = 6.dp),
                                color = Color(0xFF9FB3C8),
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            LazyRow(
                                contentPadding = PaddingValues(horizontal = 32.dp),
                                horizontalArrangement = Arrangement.spacedBy(18.dp),
                            ) {
                                // Every card opens the live section in the same way; the event
                                // itself is not passed on.
                                items(state.sports) { event ->
                                    SportCard(event) { onOpenSection(ContentType.LIVE, false) }
                                }
                            }
                        }
                    }
                }
                item(key = "end") {
                    Spacer(Modifier.height(48.dp))
                }
            }
        }
        // Declared after the Row inside the Box, so the bar is drawn over the bottom of the list
        // rather than pushing it up.
        if (announcement != null && annVisible) {
            Row(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(65.dp)
                    .background(Color(0xD00C0C0C)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(
                    painterResource(R.drawable.logo),
                    null,
                    Modifier.size(70.dp).padding(8.dp),
                    contentScale = ContentScale.Fit,
                )
                // The 110 dp start padding keeps the text clear of the 70 dp logo. One line with
                // Int.MAX_VALUE iterations makes the marquee scroll without stopping.
                QText(
                    announcement,
                    Modifier.padding(start = 110.dp).basicMarquee(iterations = Int.MAX_VALUE),
                    fontSize = 30.sp,
                    maxLines = 1,
                )
            }
        }
    }
}

/** Earlier hero: a pager of the latest films' posters with a "Buscar" button; NewHomeItemContent replaces it. */
@Composable
private fun PosterBannerHero(
    state: NewHomeState,
    heroHeight: Dp,
    focusScroll: (Int) -> Modifier,
    heroFocus: FocusRequester,
    heroButtonFocus: FocusRequester,
    scope: CoroutineScope,
    onOpenVod: (GridItem) -> Unit,
    onSearch: () -> Unit,
) {
    // Only the poster pager and a "Buscar" button. Up from the pager moves focus to the button,
    // and the box records itself as row 0.
    val banners = state.latest
    // The page count is read through a lambda, so the pager follows changes in the size of
    // state.latest.
    val pager = rememberPagerState(pageCount = { banners.size })
    Box(
        focusScroll(0)
            .fillMaxWidth()
            .height(heroHeight),
    ) {
        HorizontalPager(
            state = pager,
            modifier = Modifier
                .fillMaxSize()
                .focusRequester(heroFocus)
                .bannerKeys(pager, scope, onUp = {
                    heroButtonFocus.requestFocus()
                    true
                }),
        ) { page ->
            PosterItem(banners[page], null, onOpenVod)
        }
        QText(
            "Buscar",
            Modifier
                .align(Alignment.TopEnd)
                .padding(16.dp)
                .focusRequester(heroButtonFocus)
                .clickable(onClick = onSearch),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

// Marca a linha focada e rola a lista até ela (rowFocus holds the focused row's index).
internal fun focusScroll(
    rowFocus: MutableState<Int?>,
    suppressScroll: MutableState<Boolean>,
    scope: CoroutineScope,
    listState: LazyListState,
    index: Int,
): Modifier =
    Modifier.onFocusChanged {
        if (it.hasFocus) {
            rowFocus.value = index
        } else if (rowFocus.value == index) {
            rowFocus.value = null
        }
        if (it.hasFocus && !suppressScroll.value) {
            scope.launch { scrollToFocusedItem(listState, index) }
        }
    }

/**
 * Passes every argument unchanged to focusScroll.
 */
internal fun newHomeScreenFocusScroll(
    rowFocus: MutableState<Int?>,
    suppressScroll: MutableState<Boolean>,
    scope: CoroutineScope,
    listState: LazyListState,
    index: Int,
): Modifier = focusScroll(rowFocus, suppressScroll, scope, listState, index)

/** Cartão de um evento esportivo. */
@Composable
internal fun SportCard(
    event: SportEvent,
    onClick: () -> Unit,
) {
    // A 300 dp card: the two team rows on the left, and on the right a status line above either
    // the score or the channel.
    Row(
        Modifier
            .width(300.dp)
            .tvFocus(RoundedCornerShape(13.dp), 1.05f)
            .clip(RoundedCornerShape(13.dp))
            .background(CardBg)
            .border(1.dp, CardBorder, RoundedCornerShape(13.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            TeamRow(event.homeBadge, event.home)
            TeamRow(event.awayBadge, event.away)
        }
        Column(horizontalAlignment = Alignment.End) {
            // A live event shows its progress text, or "LIVE" when there is none. Otherwise it
            // shows the start time, or an empty string when the time is null.
            if (event.live) {
                QText(
                    event.progress ?: "LIVE",
                    color = Color(0xFFFF6B6B),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                )
            } else {
                QText(
                    event.time.orEmpty(),
                    color = Muted,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.height(6.dp))
            val score = event.score
            // The score takes precedence. Without a score the channel name appears, and if both
            // are null nothing appears below the status.
            if (score != null) {
                QText(score, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            } else {
                event.channel?.let { QText(it, color = Teal, fontSize = 11.sp) }
            }
        }
    }
}

@Composable
private fun TeamRow(
    badge: String?,
    name: String,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A missing badge is replaced by a grey 20 dp circle, so the names in both rows line up.
        if (badge != null) {
            AsyncImage(
                model = badge,
                contentDescription = null,
                modifier = Modifier.size(20.dp).clip(CircleShape),
            )
        } else {
            Box(Modifier.size(20.dp).clip(CircleShape).background(Color(0xFF2B2F36)))
        }
        // The two leading spaces act as the gap between the badge and the name.
        QText("  $name", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

// ---- Linhas de pôsteres --------------------------------------------------

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun PosterRow(
    title: String,
    items: List<GridItem>,
    topPadding: Dp,
    modifier: Modifier = Modifier,
    requester: FocusRequester? = null,
    onClick: (GridItem) -> Unit,
) {
    Column(modifier = modifier) {
        QText(
            title,
            color = Color(0xFF9FB3C8),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 32.dp, top = topPadding, bottom = 6.dp),
        )
        CompositionLocalProvider(LocalBringIntoViewSpec provides QuickBringIntoView) {
            // The row is 20 dp taller than a poster (206 dp) and centres its items vertically.
            LazyRow(
                modifier = Modifier.fillMaxWidth().height(PosterH + 20.dp),
                contentPadding = PaddingValues(horizontal = 32.dp),
                horizontalArrangement = Arrangement.spacedBy(18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Posters are keyed by id, so the list should not hold two items with the same id,
                // since LazyRow needs unique keys. The requester goes only to index 0, and every
                // other poster gets null.
                itemsIndexed(items, key = { _, it -> it.id }) { i, it ->
                    PosterItem(it, requester.takeIf { i == 0 }, onClick)
                }
            }
        }
    }
}

/** One PosterW × PosterH poster; [requester], when given, lets the screen focus it. */
@Composable
internal fun PosterItem(item: GridItem, requester: FocusRequester?, onClick: (GridItem) -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    // The focusRequester modifier is added only when a requester is passed, so other posters carry
    // no extra focus target.
    Box(
        Modifier
            .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
            .width(PosterW).height(PosterH)
            .tvFocus(shape)
            .clip(shape).background(Color(0x88000000))
            .clickable { onClick(item) },
    ) {
        PosterImage(item.icon, Modifier.fillMaxSize())
    }
}

/**
 * Handles remote keys in the preview pass, before the pager's children see them. Left and right
 * turn pages, and up and down go to the callbacks.
 */
private fun Modifier.bannerKeys(
    pager: PagerState,
    scope: CoroutineScope,
    onUp: (() -> Boolean)? = null,
    onDown: (() -> Boolean)? = null,
): Modifier =
    onPreviewKeyEvent { e ->
        if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent e.key == Key.DirectionLeft || e.key == Key.DirectionRight
        when (e.key) {
            Key.DirectionRight -> {
                // The target page is computed from currentPage when the key arrives, and the
                // animation runs in the given scope.
                scope.launch { pager.animateScrollToPage(pager.currentPage + 1) }
                true
            }
            Key.DirectionLeft -> {
                scope.launch { pager.animateScrollToPage(pager.currentPage - 1) }
                true
            }
            // When no callback is given, the event is returned as not consumed, so normal focus
            // movement handles up or down.
            Key.DirectionUp -> onUp?.invoke() ?: false
            Key.DirectionDown -> onDown?.invoke() ?: false
            else -> false
        }
    }
