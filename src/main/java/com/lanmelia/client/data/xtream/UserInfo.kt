package com.lanmelia.client.data.xtream

import com.google.gson.annotations.SerializedName

/** Account state from the bare player_api.php call; expDate is epoch seconds as text or null. */
data class UserInfo(
    val auth: Int?,
    val status: String?,
    @SerializedName("exp_date") val expDate: String?,
    @SerializedName("max_connections") val maxConnections: String? = null,
    @SerializedName("is_trial") val isTrial: String? = null,
)
