package com.lanmelia.client.data.xtream

import com.google.gson.annotations.SerializedName

/**
 * A live or radio channel (get_live_streams). The constructor order matches the positional
 * reads in ContentCache.live.
 */
data class LiveStream(
    val num: Int?,
    val name: String?,
    @SerializedName("stream_id")           val streamId: Long?,
    @SerializedName("stream_icon")         val streamIcon: String?,
    @SerializedName("epg_channel_id")      val epgChannelId: String?,
    @SerializedName("category_id")         val categoryId: String?,
    @SerializedName("tv_archive")          val tvArchive: Int?,
    @SerializedName("tv_archive_duration") val tvArchiveDuration: Int?,
)
