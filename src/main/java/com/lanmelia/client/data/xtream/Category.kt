package com.lanmelia.client.data.xtream

import com.google.gson.annotations.SerializedName

/** A live, VOD or series category (get_*_categories). */
data class Category(
    @SerializedName("category_id")   val categoryId: String?,
    @SerializedName("category_name") val categoryName: String?,
)
