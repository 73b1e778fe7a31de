/*
 * Holds one episode's display fields and the URL used to play it.
 */
package com.lanmelia.client.ui.series

data class EpisodeRow(
    val id: String,
    val season: String,
    val number: String,
    val title: String,
    val image: String?,
    val plot: String?,
    val duration: String?,
    val playUrl: String
)
