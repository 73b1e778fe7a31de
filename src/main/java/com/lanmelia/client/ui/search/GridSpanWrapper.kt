package com.lanmelia.client.ui.search

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Aplica `span` ao item na posição `idx`.
// span é Function2; o wrapper delega direto, mantendo signature exigida por items().
internal class GridSpanWrapper(
    private val span:  Function2<LazyGridItemSpanScope, Any?, GridItemSpan>,
    private val items: List<*>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * Looks up the item at idx and passes it to span, so idx must be a valid position in items.
     */
    override fun invoke(scope: LazyGridItemSpanScope, idx: Int): GridItemSpan =
        span.invoke(scope, items[idx])
}
