package com.lanmelia.client.data.xtream

import com.google.gson.annotations.SerializedName

/** Answer of get_short_epg and get_simple_data_table; titles and descriptions are base64. */
data class EpgResponse(
    @SerializedName("epg_listings") val listings: List<EpgListing>?,
)
