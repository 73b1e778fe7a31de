/*
 * Shows the latest-series poster row from state.value.series through PosterRow. It passes a 14 dp
 * value and a focusScroll modifier for row index 2, and series open through onOpenSeries.
 */
package com.lanmelia.client.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lanmelia.client.R
import com.lanmelia.client.ui.channels.GridItem
import kotlinx.coroutines.CoroutineScope

/** Riga "serie più recenti". */
@Composable
fun SeriesRowItem(
    state: State<NewHomeState>,
    rowFocus: MutableState<Int?>,
    suppressScroll: MutableState<Boolean>,
    scope: CoroutineScope,
    listState: LazyListState,
    onOpenSeries: (GridItem) -> Unit,
    lazyItemScope: LazyItemScope
) {
    // Unlike the film row, no FocusRequester or focusProperties are passed here. Reading
    // state.value recomposes the row when the series list changes.
    PosterRow(stringResource(R.string.series_latest_caps), state.value.series, 14.dp,
        focusScroll(rowFocus, suppressScroll, scope, listState, 2),
        onClick = onOpenSeries)
}
