/*
 * Draws a horizontally scrolling row of search results of one ContentType as a single item of an
 * outer lazy list; each result becomes a ResultCard, 12.dp apart, whose click passes it to onOpen.
 */
package com.lanmelia.client.ui.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanmelia.client.ui.home.ContentType

internal class ResultRowContent(
    private val list:   List<SearchResult>,
    private val type:   ContentType,
    private val onOpen: (SearchResult) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        LazyRow(
            contentPadding        = PaddingValues(vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Keys are result ids, so ids in list must be unique, since the lazy row rejects
            // duplicate keys; DefaultContentType puts every cell in the same null content type.
            items(
                list.size,
                key = { idx -> list[idx].id },
                contentType = DefaultContentType,
            ) { idx ->
                val item = list[idx]
                // LIVE rows get 140.dp wide cards, every other type 120.dp.
                ResultCard(
                    r        = item,
                    modifier = Modifier.width(if (type == ContentType.LIVE) 140.dp else 120.dp),
                    onClick  = { onOpen(item) },
                )
            }
        }
    }
}
