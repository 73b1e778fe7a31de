package com.lanmelia.client.data.xtream

import com.google.gson.annotations.SerializedName

/**
 * A series (get_series). The constructor order matches the positional reads in
 * ContentCache.series; lastModified is epoch seconds as text.
 */
data class SeriesItem(
    val num: Int?,
    val name: String?,
    @SerializedName("series_id")     val seriesId: Long?,
    val cover: String?,
    val plot: String?,
    val rating: String?,
    @SerializedName("category_id")   val categoryId: String?,
    @SerializedName("last_modified") val lastModified: String?,
)
