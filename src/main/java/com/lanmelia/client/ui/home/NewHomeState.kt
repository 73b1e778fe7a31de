package com.lanmelia.client.ui.home

// Состояние главной (latest/series/hero/sports/loading)
data class NewHomeState(
    val latest: List<com.lanmelia.client.ui.channels.GridItem> = emptyList(),
    val series: List<com.lanmelia.client.ui.channels.GridItem> = emptyList(),
    val heroItems: List<HeroItem> = emptyList(),
    val heroInfo: Map<String, HeroInfo> = emptyMap(),
    val sports: List<com.lanmelia.client.data.panel.SportEvent> = emptyList(),
    val loading: Boolean = true,
)
