package com.lanmelia.client.data.panel

import com.google.gson.annotations.SerializedName

/**
 * Blocco "urls" del pannello: i link di servizio.
 * Tutti opzionali.
 */
data class UrlsBlob(
    @SerializedName("apkurl") val apkUrl: String?,
    @SerializedName("epg_url") val epgUrl: String?,
    @SerializedName("ovpn_url") val ovpnUrl: String?,
    @SerializedName("backupurl") val backupUrl: String?,
    @SerializedName("logurl") val logUrl: String?,
    @SerializedName("socket_url") val socketUrl: String?,
    @SerializedName("mqtt_url") val mqttUrl: String?,
    @SerializedName("activation_url") val activationUrl: String? = null,
)
