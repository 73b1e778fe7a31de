package com.lanmelia.client.data.panel

import com.google.gson.annotations.SerializedName

/** Per-panel player config (general, TV, VOD, series) + stream type. */
data class PlayersBlob(
    val player: String?,
    @SerializedName("player_tv") val playerTv: String?,
    @SerializedName("player_vod") val playerVod: String?,
    @SerializedName("player_series") val playerSeries: String?,
    @SerializedName("stream_type") val streamType: String?,
)
