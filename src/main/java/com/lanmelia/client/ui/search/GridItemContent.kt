/*
 * Draws one grid cell: the grid passes a position, and the item at that index of items is shown as
 * a ResultCard whose click hands that same result to onOpen.
 */
package com.lanmelia.client.ui.search

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

internal class GridItemContent(
    private val items:  List<*>,
    private val onOpen: (SearchResult) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, idx: Int) {
        val item = items[idx]
        // Throws if the element at idx is not a SearchResult.
        val result = item as SearchResult
        ResultCard(
            r        = result,
            modifier = Modifier,
            onClick  = { onOpen(result) },
        )
    }
}
