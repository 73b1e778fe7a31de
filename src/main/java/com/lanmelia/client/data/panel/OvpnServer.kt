/*
 * Holds one server record as Gson parses it; snake_case JSON keys map to camelCase fields, and any
 * field may be null.
 */
package com.lanmelia.client.data.panel

import com.google.gson.annotations.SerializedName

data class OvpnServer(
    val id: String?,
    val country: String?,
    val state: String?,
    @SerializedName("ovpn_url") val ovpnUrl: String?,
    @SerializedName("auth_type") val authType: String?,
    val username: String?,
    val password: String?,
    val status: String?,
)
