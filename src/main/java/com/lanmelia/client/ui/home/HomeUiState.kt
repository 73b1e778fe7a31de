package com.lanmelia.client.ui.home

import com.lanmelia.client.data.xtream.Category

/**
 * Defaults give an idle state: not loading, no categories, no error.
 */
internal data class HomeUiState(
    val loading: Boolean = false,
    val categories: List<Category> = emptyList(),
    val error: String? = null
)
