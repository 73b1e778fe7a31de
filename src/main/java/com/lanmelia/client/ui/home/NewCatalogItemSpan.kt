/*
 * Adapts a per-item span function to the grid's index-based span callback by looking up the item
 * at each index.
 */
package com.lanmelia.client.ui.home

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Resolves the grid span of the item at a given index.
class NewCatalogItemSpan<T>(
    private val span: kotlin.jvm.functions.Function3<LazyGridItemSpanScope, Int, T, GridItemSpan>,
    private val items: List<T>,
) : kotlin.jvm.functions.Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // An out-of-range index fails at the list lookup before span runs.
        return this.span.invoke(scope, index, this.items[index])
    }
}
