/*
 * Home screen state whose defaults mean not loading, no categories and no error.
 */
package com.lanmelia.client.ui.home

import com.lanmelia.client.data.xtream.Category

data class HomeUiState(
    val loading: Boolean = false,
    val list: List<Category> = emptyList(),
    val error: String? = null
)
