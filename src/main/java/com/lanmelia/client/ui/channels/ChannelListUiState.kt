package com.lanmelia.client.ui.channels

/** UI state for the channel list screen. */
data class ChannelListUiState(
    val loadingCats: Boolean = true,
    val loadingItems: Boolean = false,
    val cats: List<CatRow> = emptyList(),
    val selectedCat: CatRow? = null,
    val items: List<GridItem> = emptyList(),
    val sortAz: Boolean = false,
    val sortNewOld: Boolean = false,
    val query: String = "",
    val error: String? = null
)

/** The selected category, as ChannelListScreen names it. */
val ChannelListUiState.selected: CatRow? get() = selectedCat
