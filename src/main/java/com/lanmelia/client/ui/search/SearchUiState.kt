/*
 * Holds the search screen's indexing flag, query text, result list and error message.
 */
package com.lanmelia.client.ui.search

data class SearchUiState(
    val indexing: Boolean = true,
    val query: String = "",
    val results: List<SearchResult> = emptyList(),
    val error: String? = null
)
