/*
 * Gson model of one series episode; the season number is an Int, and any field may be null.
 */
package com.lanmelia.client.data.xtream

import com.google.gson.annotations.SerializedName

data class Episode(
    val id: String?,
    @SerializedName("episode_num") val episodeNum: String?,
    val title: String?,
    @SerializedName("container_extension") val containerExtension: String?,
    val season: Int?,
    val info: EpisodeInfo?
)
