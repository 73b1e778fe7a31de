/*
 * Lays out the channel list screen: a five-column lazy grid of items on the right, a 240 dp
 * category column on the left and an 80 dp header across the top. All three regions read the same
 * ChannelListUiState. User actions go back either through ChannelListViewModel (sort toggles,
 * query changes) or through the caller's MutableState holders such as searchOpen. Children of the
 * scope are drawn in declaration order, so the header box is painted last and sits above the other
 * two. Each grid cell and category row is built by LazyItemContent and ChannelListRowContent.
 */
package com.lanmelia.client.ui.channels

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanmelia.client.R
import com.lanmelia.client.ui.common.IconBtn
import com.lanmelia.client.ui.common.OrEditText
import com.lanmelia.client.ui.common.QText
import com.lanmelia.client.ui.home.ContentType
import com.lanmelia.client.ui.theme.orFocus
import com.lanmelia.client.ui.theme.orLiteGray

/**
 * Content of the channel list screen: content grid on the right, category list on the
 * left (fixed width) and a header bar with clock, sort and search controls on top.
 */
@Composable
internal fun BoxWithConstraintsScope.ChannelListBoxContent(
    state: State<ChannelListUiState>,
    poster: Boolean,
    onOpenItem: (GridItem) -> Unit,
    vm: ChannelListViewModel,
    pinFor: MutableState<CatRow?>,
    profilesOpen: MutableState<Boolean>,
    profiles: MutableState<List<String>>,
    currentProfile: MutableState<String>,
    time: String,
    date: String,
    searchOpen: MutableState<Boolean>
) {
    // maxWidth comes from the BoxWithConstraintsScope receiver. For example, a 960 dp wide box
    // leaves 960 - 240 = 720 dp for the grid.
    val boxMaxWidthDp = maxWidth
    val catWidth = 240.dp
    // The grid takes whatever width is left next to the category column
    val contentAreaWidthDp = boxMaxWidthDp - catWidth
    // Aligning to TopEnd puts the grid right of the category column. The 85 dp top padding starts
    // it 5 dp below the 80 dp header.
    Box(Modifier.align(Alignment.TopEnd).padding(top = 85.dp).width(contentAreaWidthDp).fillMaxHeight()) {
        LazyVerticalGrid(
            columns = GridCells.Fixed(5),
            modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp),
            contentPadding = PaddingValues(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            val gridItems = state.value.items
            // Items are keyed by id so Compose keeps per-item state when the list is reordered,
            // for example by a sort toggle. Ids must be unique within the list, since duplicate
            // keys make the lazy grid throw. LazyItemContent returns a function that is then
            // invoked with the item scope and index.
            items(gridItems.size, key = { gridItems[it].id }) { index -> LazyItemContent(gridItems, poster, onOpenItem, vm)(this, index) }
        }
        // The empty message needs every condition to hold. A load failure shows only the error
        // text, and an empty or still-loading category list shows no message at all.
        if (!state.value.loadingItems && state.value.items.isEmpty() && state.value.error == null && !state.value.loadingCats && state.value.cats.isNotEmpty()) {
            QText(stringResource(R.string.no_content), Modifier.align(Alignment.Center), orLiteGray, 18.sp)
        }
        // Any error replaces the empty message in the centre of the grid area, drawn over whatever
        // grid items exist.
        state.value.error?.let { err ->
            QText(err, Modifier.align(Alignment.Center).padding(20.dp), Color(0xFFFF5252), 16.sp)
        }
    }
    // Starts 1 dp below the header, and 4 dp higher than the grid.
    Box(Modifier.align(Alignment.TopStart).padding(top = 81.dp).width(catWidth).fillMaxHeight()) {
        Image(painterResource(R.drawable.left_shadow), null, modifier = Modifier.fillMaxSize().alpha(0.5f), contentScale = ContentScale.FillBounds)
        // Only category loading shows a spinner. Item loading has no indicator in this layout.
        if (state.value.loadingCats) CircularProgressIndicator(Modifier.align(Alignment.Center), color = orFocus)
        else {
            LazyColumn(Modifier.fillMaxSize()) {
                val cats = state.value.cats
                // Rows are keyed by category id, under the same uniqueness rule as the grid. They
                // receive the caller's mutable holders, so changes made inside a row are seen by
                // the rest of the screen.
                items(cats.size, key = { cats[it].id }) { index -> ChannelListRowContent(cats, vm, state, pinFor, profilesOpen, profiles, currentProfile)(this, index) }
            }
        }
    }
    Box(Modifier.fillMaxWidth().height(80.dp)) {
        Image(painterResource(R.drawable.black_bg), null, modifier = Modifier.fillMaxSize().alpha(0.4f), contentScale = ContentScale.FillBounds)
        Image(painterResource(R.drawable.logo), null, modifier = Modifier.align(Alignment.Center).size(60.dp), contentScale = ContentScale.Fit)
        Column(Modifier.align(Alignment.CenterStart).padding(start = 15.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            QText(time, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            QText(date, fontSize = 13.sp, fontWeight = FontWeight.Light)
        }
        Row(Modifier.align(Alignment.CenterEnd).padding(end = 10.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Column(horizontalAlignment = Alignment.End) {
                // Falls back to an empty string when no category is selected, so the column keeps
                // its shape.
                QText(state.value.selectedCat?.name ?: "", fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                QText(stringResource(R.string.categories), color = Color(0xFFDDDDDD), fontSize = 12.sp, italic = true)
            }
            Spacer(Modifier.width(10.dp))
            // The newest/oldest toggle is hidden for LIVE content. Its icon reflects the current
            // sortNewOld flag.
            if (vm.type != ContentType.LIVE) IconBtn(if (state.value.sortNewOld) R.drawable.sort_on else R.drawable.sort_no, 50.dp, { vm.toggleSortNewOld() }, Modifier.padding(horizontal = 5.dp))
            // The icon switches with sortAz, showing the other direction when the flag is set.
            IconBtn(if (state.value.sortAz) R.drawable.sort_za_n else R.drawable.sort_az_n, 50.dp, { vm.toggleSortAz() }, Modifier.padding(horizontal = 5.dp))
            IconBtn(R.drawable.search_icon, 50.dp, { searchOpen.value = true }, Modifier.padding(horizontal = 5.dp))
        }
        // The search bar fills the whole header box with an opaque background and is drawn after
        // the clock and buttons, so it hides them while open.
        if (searchOpen.value) {
            Row(Modifier.fillMaxSize().background(Color(0xFF021124)).padding(horizontal = 15.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                OrEditText(state.value.query, vm::setQuery, modifier = Modifier.width(300.dp), hint = "Pesquisar…", height = 48.dp, fontSize = 20.sp, textColor = Color.White)
                IconBtn(R.drawable.search_icon, 52.dp, onClick = {}, modifier = Modifier.padding(start = 6.dp))
                // Closing hides the bar and also resets the query through the view model. As a
                // result the hidden text does not stay applied once the normal header returns.
                IconBtn(R.drawable.close_icon, 48.dp, onClick = { searchOpen.value = false; vm.setQuery("") })
            }
        }
    }
}
