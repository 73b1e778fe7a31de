/*
 * Holds a JSON reply decoded by Gson: flat string fields plus nested maintenance, support, players
 * and ort_settings objects, with absent keys left null.
 */
package com.lanmelia.client.data.panel

import com.google.gson.annotations.SerializedName

data class LicenseResponse(
    val success: String?,
    val status: String?,
    val cid: String?,
    val which: String?,
    val app: String?,
    val portal: String?,
    val urls: String?,
    val button: String?,
    val settings: String?,
    val maintenance: MaintenanceInfo?,
    val support: SupportBlob?,
    val players: PlayersBlob?,
    @SerializedName("ort_settings") val ortSettings: OrtSettingsBlob?,
)
