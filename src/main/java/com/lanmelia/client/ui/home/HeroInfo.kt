package com.lanmelia.client.ui.home

/** Enriched hero data — backdrop, plot, meta and trailer. */
data class HeroInfo(
    val backdrop: String? = null,
    val plot: String? = null,
    val meta: String? = null,
    val trailerId: String? = null
)
