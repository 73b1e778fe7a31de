/*
 * Renders a browsing screen with a top bar, a category sidebar and a grid of items. It also shows
 * a PIN dialog for locked rows, a profile panel, an add-profile dialog and a loading overlay.
 * View-model state arrives through collectAsStateWithLifecycle. Local MutableState holders are
 * created here and passed down to Sidebar so its rows can set a pending PIN row, open the profile
 * panel or change profiles. Profile data comes from FavoritesStore. Each change is written to the
 * store first, then both profile values are read back and the favorites row is passed to
 * vm.reselect. Live content uses square TvCard tiles and every other content type uses 2:3 VodCard
 * posters.
 */
package com.lanmelia.client.ui.channels

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanmelia.client.R
import com.lanmelia.client.data.local.FavoritesStore
import com.lanmelia.client.ui.common.Bg2
import com.lanmelia.client.ui.common.LoadingOverlay
import com.lanmelia.client.ui.common.PosterImage
import com.lanmelia.client.ui.common.QText
import com.lanmelia.client.ui.common.rememberClock
import com.lanmelia.client.ui.home.ContentType
import com.lanmelia.client.ui.settings.AddProfileDialog
import com.lanmelia.client.ui.settings.PinDialog
import com.lanmelia.client.ui.theme.orFocus

/**
 * Screen entry point: vm supplies state, type and actions, and onOpenItem receives a card's item
 * on tap. The collected State object is kept alongside its delegated value so Sidebar can take the
 * State itself and read current values inside its own scope.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChannelListScreen(vm: ChannelListViewModel, onOpenItem: (GridItem) -> Unit) {
    val uiState = vm.state.collectAsStateWithLifecycle()
    val state by uiState
    val (time, date) = rememberClock()
    var showMenu by remember { mutableStateOf(false) }
    // Holds the row waiting for a PIN. Sidebar sets it when a locked row is chosen, and while it
    // is non-null the PinDialog below is shown.
    val pendingRowState = remember { mutableStateOf<CatRow?>(null) }
    var pendingRow by pendingRowState
    val context = LocalContext.current
    val overlayState = remember { mutableStateOf(false) }
    var showOverlay by overlayState
    var showAddProfile by remember { mutableStateOf(false) }
    // Profiles and the current profile are read from FavoritesStore only once, on first
    // composition, and are not observed afterwards. Every path that changes the store must write
    // both holders back itself, as the switch and add handlers do.
    val profilesState = remember { mutableStateOf(FavoritesStore.profiles(context)) }
    var profiles      by profilesState
    val currentProfileState = remember { mutableStateOf(FavoritesStore.currentProfile(context)) }
    var currentProfile by currentProfileState

    // On success vm.unlock runs before vm.select for the same row, then the holder is cleared to
    // dismiss the dialog. Cancel only clears the holder, so the row stays locked and unselected.
    pendingRow?.let { row ->
        PinDialog(
            onDone   = { vm.unlock(row); vm.select(row); pendingRow = null },
            onCancel = { pendingRow = null },
        )
    }

    // Every type except LIVE counts as VOD style, which switches both the card composable and the
    // grid's minimum cell width.
    val isVodStyle = vm.type != ContentType.LIVE

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        Bg2()
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // The top bar's 235dp start padding equals the sidebar width, so the profile name
            // lines up with the grid's left edge rather than sitting above the sidebar.
            Column(Modifier.fillMaxSize()) {
                // Topbar: perfil atual, relógio e data
                Row(
                    Modifier.fillMaxWidth().height(55.dp)
                        .background(Color(0xFF131410))
                        .padding(start = 235.dp, end = 16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Ícone + nome do perfil atual
                    Icon(
                        Icons.Filled.Person, null,
                        tint = Color(0xFF9AA3B5),
                        modifier = Modifier.size(16.dp)
                    )
                    Spacer(Modifier.width(5.dp))
                    QText(currentProfile, size = 14.sp, weight = FontWeight.Bold)
                    // Weighted spacer takes the leftover width, pushing the clock and date to the
                    // bar's right end.
                    Spacer(Modifier.weight(1f))
                    // Relógio + data
                    QText(time, size = 12.sp, weight = FontWeight.Bold)
                    Spacer(Modifier.width(8.dp))
                    QText(date, size = 10.sp, color = Color(0xFFD7DDE8))
                }
                Row(Modifier.weight(1f).fillMaxWidth()) {
                    Sidebar(
                        uiState, vm, pendingRowState,
                        showOverlay = overlayState,
                        profiles = profilesState, currentProfile = currentProfileState,
                    )
                    // grid area with border
                    Box(Modifier.weight(1f).fillMaxHeight()
                        .border(0.5.dp, Color(4280885504L)).background(Color(4279703851L))
                    ) {
                        // Empty-grid message precedence: a locked selected row wins, then having
                        // no categories at all, otherwise a generic no-items text.
                        if (state.items.isEmpty()) {
                            QText(
                                when {
                                    state.selected?.locked == true -> stringResource(R.string.locked_use_search)
                                    state.cats.isEmpty() -> stringResource(R.string.nothing_registered)
                                    else -> stringResource(R.string.no_items)
                                },
                                color = Color(0xFF5A6170), align = TextAlign.Center,
                                modifier = Modifier.align(Alignment.Center),
                            )
                        } else {
                            // Adaptive cells fit as many columns as the minimum width allows. For
                            // example, a 700dp grid minus 8dp of horizontal padding, with 4dp
                            // gaps, gives 696/122 = 5 VOD columns at 118dp or 696/96 = 7 live
                            // columns at 92dp.
                            LazyVerticalGrid(
                                GridCells.Adaptive(if (isVodStyle) 118.dp else 92.dp),
                                contentPadding = PaddingValues(3.dp, 2.dp, 5.dp, 2.dp),
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                // Items are keyed by id, and Compose lazy grids reject duplicate
                                // keys, so ids must be unique within state.items. A tap opens the
                                // item and a long press toggles its favorite through the view
                                // model.
                                items(state.items, key = { it.id }) { item ->
                                    if (isVodStyle) {
                                        VodCard(item, { onOpenItem(item) }, { vm.toggleFavorite(item) })
                                    } else {
                                        TvCard(item, { onOpenItem(item) }, { vm.toggleFavorite(item) })
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Overlay: painel de perfis
        if (showOverlay) {
            // The full-screen scrim closes the profile panel on tap. The panel itself sits at the
            // same 235dp inset as the grid, 75dp from the top.
            Box(
                Modifier.fillMaxSize()
                    .background(Color(0xA9000000))
                    .clickable { showOverlay = false }
            ) {
                Column(
                    Modifier.align(Alignment.TopStart)
                        .padding(start = 235.dp, top = 75.dp)
                        .width(230.dp).fillMaxHeight()
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color(0xE6101010))
                        .clickable(enabled = false) { }
                ) {
                    // Linha de botões
                    Row(
                        Modifier.fillMaxWidth().height(45.dp)
                    ) {
                        // Adicionar perfil
                        Box(
                            Modifier.weight(1f).fillMaxHeight().padding(end = 2.dp)
                                .background(Color(0xFF1565C0))
                                .clickable { showAddProfile = true },
                            contentAlignment = Alignment.Center
                        ) {
                            // Opens the add-profile dialog without closing the panel, so the new
                            // profile appears in the list once the holders are refreshed.
                            QText("Adicionar perfil", size = 14.sp)
                        }
                        // Fechar
                        Box(
                            Modifier.weight(1f).fillMaxHeight().padding(start = 2.dp)
                                .background(Color(0xFF8E1537))
                                .clickable { showOverlay = false },
                            contentAlignment = Alignment.Center
                        ) {
                            QText("Fechar", size = 14.sp)
                        }
                    }
                    // Lista de perfis
                    LazyRow(Modifier.fillMaxSize()) {
                        // Profile names serve as lazy-list keys, so two profiles with the same
                        // name would be rejected. The current profile gets the lighter blue
                        // border.
                        items(profiles, key = { it }) { name ->
                            val isCur = name == currentProfile
                            val border = if (isCur) Color(0xFF0288D1) else Color(0xFF29397D)
                            val txtColor = Color(0xFFECECEE)

                            // Card do perfil: fundo preto com borda colorida
                            Box(
                                Modifier.width(45.dp).fillMaxHeight()
                                    .padding(horizontal = 2.dp)
                                    .background(Color(0xFF07080E))
                                    .border(1.dp, border)
                                    // A long press removes the profile.
                                    .combinedClickable(onLongClick = RemoveProfileAction(context, name, profilesState, currentProfileState)) {
                                        // Tapping the current profile does nothing. Tapping
                                        // another one switches the store, reloads both holders,
                                        // reselects the favorites row if present and closes the
                                        // panel. Long press hands both holders to
                                        // RemoveProfileAction so it can update them after removal.
                                        if (!isCur) {
                                            FavoritesStore.switchProfile(context, name)
                                            profiles       = FavoritesStore.profiles(context)
                                            currentProfile = FavoritesStore.currentProfile(context)
                                            state.cats.firstOrNull { it.id == CAT_FAV }?.let { vm.reselect(it) }
                                            showOverlay = false
                                        }
                                    },
                            ) {
                                // Texto rotacionado 270° (centrado, de cima pra baixo)
                                QText(
                                    name.uppercase(),
                                    color = txtColor,
                                    size = 11.sp,
                                    weight = FontWeight.Bold,
                                    align = TextAlign.Center,
                                    maxLines = 1,
                                    modifier = Modifier
                                        .align(Alignment.Center)
                                        .rotate(270f)
                                        .widthIn(max = 140.dp)
                                )
                            }
                        }
                    }
                }
            }
        }

        // Diálogo: nome do novo perfil
        if (showAddProfile) {
            // After adding, both holders are reloaded from the store instead of being updated
            // locally, so this screen shows whatever list and current profile the store now holds.
            // The favorites row, if any, is then reselected.
            AddProfileDialog(
                onConfirm = { name ->
                    FavoritesStore.addProfile(context, name)
                    profiles      = FavoritesStore.profiles(context)
                    currentProfile = FavoritesStore.currentProfile(context)
                    showAddProfile = false
                    // Recarrega favoritos do novo perfil
                    val favRow = state.cats.firstOrNull { it.id == CAT_FAV }
                    favRow?.let { vm.reselect(it) }
                },
                onDismiss = { showAddProfile = false }
            )
        }
        // The label depends on vm.type. This when covers exactly LIVE, VOD and SERIES, so a new
        // ContentType needs a branch here.
        if (state.loadingItems) {
            LoadingOverlay(
                when (vm.type) {
                    ContentType.LIVE   -> stringResource(R.string.loading_channels)
                    ContentType.VOD    -> stringResource(R.string.loading_movies)
                    ContentType.SERIES -> stringResource(R.string.loading_series)
                }
            )
        }
    }
}

/* ── Sidebar ─────────────────────── */

// Category column left of the grid, as wide as the top bar's inset. Rows are ChannelListRowContent:
// a locked row goes to pinFor, re-clicking the selected favorites opens the profile panel.
@Composable
private fun Sidebar(
    state: State<ChannelListUiState>,
    vm: ChannelListViewModel,
    pinFor: MutableState<CatRow?>,
    showOverlay: MutableState<Boolean>,
    profiles: MutableState<List<String>>,
    currentProfile: MutableState<String>,
) {
    // Fixed 235dp width, the same inset used by the top bar and the profile panel.
    Box(Modifier.width(235.dp).fillMaxHeight()) {
        // A spinner replaces the whole list while categories load, so no rows are clickable in
        // that state.
        if (state.value.loadingCats) CircularProgressIndicator(Modifier.align(Alignment.Center), color = orFocus)
        else {
            LazyColumn(Modifier.fillMaxSize()) {
                val cats = state.value.cats
                // Rows are emitted by index with keys taken from each category id.
                // ChannelListRowContent returns a function that is invoked immediately with the
                // item scope and the index.
                items(cats.size, key = { cats[it].id }) { index ->
                    ChannelListRowContent(cats, vm, state, pinFor, showOverlay, profiles, currentProfile)(this, index)
                }
            }
        }
    }
}

/* ── Cards ─────────────────────── */

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun TvCard(item: GridItem, onClick: () -> Unit, onLongClick: () -> Unit) {
    // Dark outer background, a 0.5dp padding, then a lighter inner background together draw a thin
    // frame around the tile. A tap calls onClick and a long press calls onLongClick.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(3.dp))
            .background(Color(0xB0000000)).padding(0.5.dp)
            .background(Color(0xFF1C2126))
            .combinedClickable(onLongClick = onLongClick, onClick = onClick)
    ) {
        // Square icon area: the icon is dimmed to 42% alpha and inset 6dp, with the favorite badge
        // drawn over its top-right corner.
        Box(Modifier.fillMaxWidth().aspectRatio(1f), contentAlignment = Alignment.TopStart) {
            PosterImage(item.icon, Modifier.fillMaxSize().padding(6.dp), ContentScale.Fit, alpha = .42f)
            if (item.favorite)
                Image(painterResource(R.drawable.fav_icon), null,
                    Modifier.align(Alignment.TopEnd).size(30.dp).padding(4.dp))
        }
        // The title band has a fixed 36dp height, so tiles with one-line and two-line titles stay
        // the same size and grid rows stay even.
        Box(
            Modifier.fillMaxWidth().background(Color(0x66000000)).padding(3.dp).height(36.dp),
            contentAlignment = Alignment.Center
        ) { QText(item.title.uppercase(), size = 12.sp,
            maxLines = 2, align = TextAlign.Center, lineH = 14.sp) }
    }
}

/**
 * Poster tile with a 2:3 aspect ratio, so a 118dp-wide cell is 177dp tall. It takes the same tap
 * and long-press callbacks as TvCard.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun VodCard(item: GridItem, onClick: () -> Unit, onLongClick: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(RoundedCornerShape(4.dp))
            .background(Color(0x88000000))
            .border(0.5.dp, Color(0x55FFFFFF), RoundedCornerShape(4.dp))
            .combinedClickable(onLongClick = onLongClick, onClick = onClick),
        contentAlignment = Alignment.TopStart
    ) {
        // The poster fills the whole tile, and the badge and bottom column are drawn over it in
        // declaration order.
        PosterImage(item.icon, Modifier.fillMaxSize())
        if (item.favorite)
            Image(painterResource(R.drawable.fav_icon), null,
                Modifier.align(Alignment.TopEnd).size(30.dp).padding(4.dp))
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth()) {
            // The progress bar appears only for positive progress. The inner bar's width is that
            // fraction of the tile, so 0.25 fills a quarter of the red track area.
            if (item.progress > 0f) {
                Box(Modifier.fillMaxWidth().height(4.dp).background(Color(0x66000000))) {
                    Box(Modifier.fillMaxWidth(item.progress).height(4.dp)
                        .background(Color(0xFFE53935)))
                }
            }
            // Semi-transparent band under the title keeps the text readable over the poster. Its
            // height follows the text, up to two lines.
            Box(
                Modifier.fillMaxWidth().background(Color(0x99000000)).padding(5.dp),
                contentAlignment = Alignment.Center
            ) { QText(item.title.uppercase(), size = 15.sp,
                maxLines = 2, align = TextAlign.Center, lineH = 18.sp) }
        }
    }
}
