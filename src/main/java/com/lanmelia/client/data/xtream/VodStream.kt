package com.lanmelia.client.data.xtream

import com.google.gson.annotations.SerializedName

/**
 * A movie (get_vod_streams). The constructor order matches the positional reads in
 * ContentCache.vod; added is epoch seconds as text.
 */
data class VodStream(
    val num: Int?,
    val name: String?,
    @SerializedName("stream_id")           val streamId: Long?,
    @SerializedName("stream_icon")         val streamIcon: String?,
    @SerializedName("container_extension") val containerExtension: String?,
    val rating: String?,
    @SerializedName("category_id")         val categoryId: String?,
    val added: String?,
)
