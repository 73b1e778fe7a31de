/*
 * Immutable screen state that starts out loading; epg is keyed by Long, the same type as
 * EpgChannel.id.
 */
package com.lanmelia.client.ui.epg

data class EpgUiState(
    val loading: Boolean = true,
    val cats: List<Pair<String, String>> = emptyList(),
    val selectedCat: String = "",
    val channels: List<EpgChannel> = emptyList(),
    val epg: Map<Long, List<EpgBlock>> = emptyMap(),
    val error: String? = null,
)
