/*
 * Draws a two-pane catalog for one content type: a category sidebar on the left and a grid of
 * cards on the right, both read from ChannelListViewModel state. State flows one way: `s` is
 * collected with the lifecycle, and user actions go back as vm calls such as select, setQuery and
 * unlock. Locked categories go through the shared pinRowState: a row sets it, the PIN dialog
 * appears, and a correct PIN clears it again. After the selected category changes and items are
 * present, focus moves to the first grid cell one frame later. PosterCard and LiveCard draw the
 * cells, chosen by whether the type is LIVE.
 */
package com.lanmelia.client.ui.home

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanmelia.client.R
import com.lanmelia.client.ui.channels.CatRow
import com.lanmelia.client.ui.channels.ChannelListUiState
import com.lanmelia.client.ui.channels.ChannelListViewModel
import com.lanmelia.client.ui.channels.GridItem
import com.lanmelia.client.ui.common.QText
import com.lanmelia.client.ui.common.OrEditText
import com.lanmelia.client.ui.common.PosterImage
import com.lanmelia.client.ui.common.tvFocus
import com.lanmelia.client.ui.settings.PinDialog

// Bg, Teal, Orange and Muted are NewHomeScreen's.
private val SideBg = Color(0xFF080E1F)   // side panel

/**
 * Catalog screen: a left sidebar with the category list next to a poster grid.
 * Backed by ChannelListViewModel.
 */
@Composable
fun NewCatalogScreen(
    vm: ChannelListViewModel,
    onOpenItem: (GridItem) -> Unit,
    onBack: () -> Unit,
) {
    // The State object itself is kept as well as its delegated value, because the category row
    // content takes the State rather than a snapshot.
    val sState = vm.state.collectAsStateWithLifecycle()
    val s by sState
    // This flag decides both the card style (LiveCard or PosterCard) and the grid width: 5 columns
    // for live, 6 otherwise.
    val isLive = vm.type == ContentType.LIVE
    // The uppercased section name heads the sidebar, and it is also the content heading while no
    // category is selected.
    val title = stringResource(
        when (vm.type) {
            ContentType.LIVE -> R.string.nav_live
            ContentType.VOD -> R.string.nav_film
            ContentType.SERIES -> R.string.nav_series
        },
    ).uppercase()
    // The `when` covers all three ContentType values, so adding a type means updating both this
    // mapping and the title mapping above.
    val sectionIcon = when (vm.type) {
        ContentType.LIVE -> NavIconKind.LIVE
        ContentType.VOD -> NavIconKind.VOD
        ContentType.SERIES -> NavIconKind.SERIES
    }

    // While this is false, the magnifier button is shown; clicking it sets the flag, and the text
    // field replaces the button from then on.
    var searching by remember { mutableStateOf(false) }
    // This is kept as a MutableState so the category rows can write to it; any non-null value
    // shows the PIN dialog for that row.
    val pinRowState = remember { mutableStateOf<CatRow?>(null) }
    var pinRow by pinRowState
    val firstFocus = remember { FocusRequester() }

    // The keys restart the effect when the selected category id changes or when items go from
    // empty to non-empty. A refill of a non-empty list inside the same category does not move
    // focus.
    LaunchedEffect(s.selectedCat?.id, s.items.isNotEmpty()) {
        if (s.items.isEmpty()) return@LaunchedEffect
        // Suspending for one frame lets the grid compose its first cell, so the FocusRequester is
        // attached before it is used.
        withFrameNanos { } // wait for the grid to be laid out / focusable
        // requestFocus throws if no node is attached to the requester, for example when the first
        // cell was not composed; runCatching swallows that.
        runCatching { firstFocus.requestFocus() } // ignore failure if the first item isn't attached
    }

    // PIN prompt for locked categories
    pinRow?.let { row ->
        PinDialog(
            onSuccess = { vm.unlock(row); vm.select(row); pinRow = null },
            onDismiss = { pinRow = null },
        )
    }

    // The sidebar is fixed at 248dp wide, and the content column takes all the remaining width.
    Row(Modifier.fillMaxSize().background(Bg)) {
        // LEFT SIDEBAR (own background)
        Column(
            modifier = Modifier.width(248.dp).fillMaxHeight().background(SideBg),
            verticalArrangement = Arrangement.Top,
        ) {
            // Sidebar header: back button + colored icon + bold title
            Row(
                modifier = Modifier.fillMaxWidth().height(60.dp).padding(horizontal = 18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The back arrow is the only focusable element in the header; a click calls onBack
                // directly.
                Image(
                    painter = painterResource(R.drawable.left_arrow),
                    contentDescription = null,
                    modifier = Modifier.size(34.dp).tvFocus(CircleShape, 1.15f)
                        .clickable { onBack() },
                )
                Box(Modifier.padding(start = 6.dp)) { NavIcon(sectionIcon, Teal, size = 24.dp) }
                // The leading spaces give the gap after the icon; the search hint below uses the same
                // trick after the magnifier.
                QText("  $title", fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            }
            // While categories load, the spinner replaces the whole list, so no rows exist to
            // click.
            if (s.loadingCats) {
                Box(Modifier.fillMaxWidth().padding(top = 20.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Teal)
                }
            } else {
                LazyColumn(Modifier.fillMaxSize()) {
                    // Rows are keyed by category id, so ids must be unique, because LazyColumn
                    // rejects a duplicate key. The row builder is called with this item scope and
                    // the index.
                    items(s.cats.size, key = { s.cats[it].id }) { index ->
                        // Category row (label, lock, count, focus tint); locked categories ask for the PIN first
                        NewCatalogItemContent(s.cats, vm, sState, pinRowState)(this, index)
                    }
                }
            }
        }

        // CONTENT (header + poster grid)
        Column(Modifier.fillMaxSize().padding(horizontal = 26.dp, vertical = 20.dp)) {
            // Category title + search field on the same row
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the heading all the width the search control leaves, which
                // pushes the control to the right end; long names are cut at one line.
                QText(
                    text = s.selectedCat?.name ?: title,
                    fontSize = 24.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                    modifier = Modifier.weight(1f),
                )
                if (searching) {
                    // The field is driven by state: each edit goes to vm.setQuery, and the shown
                    // text is whatever s.query holds on the next recomposition.
                    OrEditText(
                        value = s.query,
                        onValueChange = vm::setQuery,
                        hint = stringResource(R.string.search_hint),
                        modifier = Modifier.width(280.dp), height = 42.dp,
                    )
                } else {
                    // Search affordance: magnifier + label; tapping opens the field.
                    Row(
                        Modifier.tvFocus(RoundedCornerShape(12.dp), 1.05f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color(0x0DFFFFFF))
                            .border(1.dp, Color(0x17FFFFFF), RoundedCornerShape(12.dp))
                            .clickable { searching = true }
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Image(
                            painter = painterResource(R.drawable.search_icon),
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                        )
                        QText("  ${stringResource(R.string.search_hint)}", color = Muted, fontSize = 14.sp)
                    }
                }
            }

            Spacer(Modifier.height(16.dp))

            // Poster grid, full width (acts as the card area)
            Box(Modifier.fillMaxSize()) {
                // With 6 columns on a content area 1000dp wide, the 8dp padding on each side and
                // five 16dp gaps leave (1000 − 16 − 80) / 6 ≈ 150dp per card.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(if (isLive) 5 else 6),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(8.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // Items are keyed by id, so ids must be unique. Keys also let the grid keep
                    // item state and focus when the list is reordered.
                    itemsIndexed(s.items, key = { _, g -> g.id }) { idx, gi ->
                        // The grid cell: a long press toggles the favourite.
                        NewCatalogGridItemContent(s.items, firstFocus, isLive, onOpenItem, vm)(this, idx)
                    }
                }
                when {
                    // The `when` checks loading first, so the spinner and the empty message are
                    // never shown together.
                    s.loadingItems -> CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center), color = Teal,
                    )
                    // The empty message needs a non-empty category list, so a screen with no
                    // categories at all shows neither text nor spinner.
                    !s.loadingItems && s.items.isEmpty() && s.cats.isNotEmpty() -> QText(
                        text = stringResource(R.string.no_content_c),
                        color = Muted, fontSize = 16.sp, modifier = Modifier.align(Alignment.Center),
                    )
                }
                // This is drawn after the `when`, so an error message sits on top of the spinner
                // or the empty text in the same centred spot.
                s.error?.let {
                    QText(
                        text = it, color = Color(0xFFFF5252), fontSize = 15.sp,
                        modifier = Modifier.align(Alignment.Center).padding(20.dp),
                    )
                }
            }
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun PosterCard(
    item: GridItem,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, so a focusRequester it passes applies to the whole card.
    // The 2:3 ratio turns a 150dp-wide cell into a 225dp-tall card.
    Box(
        modifier
            .fillMaxWidth()
            .aspectRatio(2f / 3f)
            .tvFocus(RoundedCornerShape(12.dp))
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0x88000000))
            .combinedClickable(onClick = onClick, onLongClick = onLongClick),
    ) {
        // The image is placed first, so the badge and the title bar drawn after it lie on top of
        // it.
        PosterImage(item.icon, Modifier.fillMaxSize())
        // favorite badge
        if (item.favorite) {
            Image(
                painter = painterResource(R.drawable.fav_icon),
                contentDescription = null,
                modifier = Modifier.align(Alignment.TopEnd).size(28.dp).padding(4.dp),
            )
        }
        // title bar
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth()) {
            // Red progress bar from the LEFT of the card
            if (item.progress > 0f) {
                // A dark full-width track holds a red fill whose width is the progress fraction.
                // For example, progress 0.4 on a 150dp card gives a 60dp red bar. It is hidden
                // when progress is 0 or below.
                Box(Modifier.fillMaxWidth().height(4.dp).background(Color(0x66000000))) {
                    Box(
                        Modifier.fillMaxWidth(item.progress).height(4.dp)
                            .background(Color(0xFFE53935)),
                    )
                }
            }
            Box(
                Modifier.fillMaxWidth().background(Color(0x99000000)).padding(6.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Poster titles are uppercased and wrap to at most two lines, which fit in the
                // 16sp line height.
                QText(
                    text = item.title.uppercase(), fontSize = 13.sp, fontWeight = FontWeight.Medium,
                    align = TextAlign.Center, maxLines = 2, lineHeight = 16.sp,
                )
            }
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun LiveCard(
    item: GridItem,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Unlike PosterCard, the title strip sits below a square image area instead of lying over it,
    // so the card height is the width plus the strip.
    Column(
        modifier
            .fillMaxWidth()
            .tvFocus(RoundedCornerShape(10.dp))
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF10192B))
            .combinedClickable(onClick = onClick, onLongClick = onLongClick),
    ) {
        Box(Modifier.fillMaxWidth().aspectRatio(1f)) {
            // ContentScale.Fit with 10dp padding keeps the whole logo visible instead of cropping
            // it as the poster card does.
            PosterImage(item.icon, Modifier.fillMaxSize().padding(10.dp), ContentScale.Fit, localFraction = 0.42f)
            if (item.favorite) {
                Image(
                    painter = painterResource(R.drawable.fav_icon),
                    contentDescription = null,
                    modifier = Modifier.align(Alignment.TopEnd).size(26.dp).padding(4.dp),
                )
            }
        }
        Box(
            Modifier.fillMaxWidth().background(Color(0x33000000)).padding(6.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Live titles keep their own letter case, unlike the uppercased poster titles.
            QText(
                text = item.title, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                align = TextAlign.Center, maxLines = 2, lineHeight = 16.sp,
            )
        }
    }
}

/** Earlier category row (name only), before NewCatalogItemContent. */
@Composable
private fun CatalogCategoryText(
    cat: CatRow,
    s: ChannelListUiState,
    vm: ChannelListViewModel,
    pinRowState: MutableState<CatRow?>,
) {
    // Writing through this delegate changes the state shared with NewCatalogScreen, which is what
    // brings up its PinDialog.
    var pinRow by pinRowState
    // Category row; locked categories ask for the PIN first
    QText(
        text = cat.name.uppercase(),
        color = if (s.selectedCat?.id == cat.id) Color.White else Teal,
        fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1,
        modifier = Modifier.fillMaxWidth()
            .clickable {
                // A category already
                // unlocked skips it; otherwise a locked or adult category
                // opens the PIN dialog instead of being selected.
                if (vm.needsPin(cat)) {
                    // The category is not selected here; selection happens only in the dialog's
                    // onSuccess, after vm.unlock.
                    pinRow = cat
                } else vm.select(cat)
            }
            .padding(horizontal = 16.dp, vertical = 12.dp),
    )
}

/** Earlier grid cell, whose long press did nothing; NewCatalogGridItemContent replaces it. */
@Composable
private fun CatalogGridCell(
    idx: Int,
    gi: GridItem,
    firstFocus: FocusRequester,
    isLive: Boolean,
    onOpenItem: (GridItem) -> Unit,
) {
    // Only the cell at index 0 gets the requester, so the screen's LaunchedEffect always focuses
    // the first cell of the current list.
    val firstMod = if (idx == 0) Modifier.focusRequester(firstFocus) else Modifier
    // The card style follows isLive, in the same way as the newer grid cell.
    if (isLive) LiveCard(
        item = gi,
        onClick = { onOpenItem(gi) },
        onLongClick = {},
        modifier = firstMod,
    ) else PosterCard(
        item = gi,
        onClick = { onOpenItem(gi) },
        onLongClick = {},
        modifier = firstMod,
    )
}
