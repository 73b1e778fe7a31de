/*
 * Renders a sports section as one lazy list item: a bold caption above a horizontal row of cards
 * built from the events in the shared home state. The column's focus handling comes from
 * focusScroll, which receives the shared row-focus and scroll-suppression holders, the coroutine
 * scope and the outer list state. The nested row uses QuickBringIntoView to bring focused cards on
 * screen.
 */
package com.lanmelia.client.ui.home

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanmelia.client.R
import com.lanmelia.client.ui.common.QText
import kotlinx.coroutines.CoroutineScope

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LazyItemScope.FocusableRowItem(
    rowFocus: MutableState<Int?>,
    suppressScroll: MutableState<Boolean>,
    scope: CoroutineScope,
    listState: LazyListState,
    state: State<NewHomeState>,
    onOpenSection: (ContentType, Boolean) -> Unit,
) {
    Column(focusScroll(rowFocus, suppressScroll, scope, listState, 3)) {
                // The 32 dp start padding equals the row's horizontal content padding, so the
                // caption lines up with the first card.
                QText(stringResource(R.string.sports_caps), Modifier.padding(start = 32.dp, top = 14.dp, bottom = 8.dp),
                    color = Color(0xFF9FB3C8), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // Only the nested row sees this spec; code outside it keeps the previous
                // LocalBringIntoViewSpec.
                CompositionLocalProvider(LocalBringIntoViewSpec provides QuickBringIntoView) {
                LazyRow(contentPadding = PaddingValues(horizontal = 32.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                    val sports = state.value.sports
                    // Each card opens the LIVE section with false, whatever event it shows;
                    // remember reuses the click lambda until onOpenSection changes.
                    items(sports) { ev ->
                        SportCard(ev, onClick = remember(onOpenSection) { { onOpenSection(ContentType.LIVE, false) } })
                    }
                }
                }
            }
}
