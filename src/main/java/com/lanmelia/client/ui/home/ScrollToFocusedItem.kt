/*
 * Suspends while the list animates until the given index is the first visible item.
 */
package com.lanmelia.client.ui.home

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToFocusedItem(listState: LazyListState, index: Int) {
    listState.animateScrollToItem(index)
}
