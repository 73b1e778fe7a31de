/*
 * Immutable state snapshot whose defaults describe no channels, index zero, an empty playUrl, EPG
 * still loading and no error.
 */
package com.lanmelia.client.ui.live

import com.lanmelia.client.ui.channels.GridItem

data class LivePlayerUiState(
    val catName: String = "",
    val channels: List<GridItem> = emptyList(),
    val index: Int = 0,
    val playUrl: String = "",
    val loadingEpg: Boolean = true,
    val epg: List<EpgRow> = emptyList(),
    val error: String? = null,
)
