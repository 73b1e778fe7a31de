package com.lanmelia.client.ui.series

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

/** Linha de um episódio: a de [EpisodeItemContent], com só este episódio. */
@Composable
fun LazyItemScope.EpisodeItem(ep: EpisodeRow, enabled: Boolean, onClick: () -> Unit) =
    EpisodeItemContent(listOf(ep), { _, _, _ -> if (enabled) onClick() }, listOf(ep),
        remember { mutableStateOf(SeriesDetailUiState()) })(this, 0)
