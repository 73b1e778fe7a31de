/*
 * Shows the latest-films poster row by handing PosterRow the caps title string, the film list, a
 * 10 dp value, a focus modifier built by focusScroll, the firstPoster requester and the onOpenVod
 * click handler.
 */
package com.lanmelia.client.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lanmelia.client.R
import com.lanmelia.client.ui.channels.GridItem
import kotlinx.coroutines.CoroutineScope

/** Riga "film più recenti". */
@Composable
fun FilmRowItem(
    films: List<GridItem>,
    firstPoster: FocusRequester,
    onOpenVod: (GridItem) -> Unit,
    rowFocus: MutableState<Int?>,
    suppressScroll: MutableState<Boolean>,
    scope: CoroutineScope,
    listState: LazyListState,
    vediFocus: FocusRequester,
    lazyItemScope: LazyItemScope
) {
    // focusScroll gets index 1 here, while the series row passes 2. focusProperties then sends Up
    // presses from this row to vediFocus.
    PosterRow(stringResource(R.string.latest_caps), films, 10.dp,
        focusScroll(rowFocus, suppressScroll, scope, listState, 1)
            .focusProperties { up = vediFocus },
        firstPoster, onOpenVod)
}
