package com.lanmelia.client.data.xtream

import com.google.gson.annotations.SerializedName

/** Answer of player_api.php without an action. */
data class LoginResponse(
    @SerializedName("user_info")   val userInfo: UserInfo?,
    @SerializedName("server_info") val serverInfo: ServerInfo?,
)

/** The server's time zone id, e.g. "Europe/Lisbon" (timeshift times are in it). */
data class ServerInfo(
    val timezone: String?,
)
