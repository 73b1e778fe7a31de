/*
 * Holds eight player-setting values decoded by Gson, each bound through SerializedName to a
 * differently named JSON key and kept as a string, so keys absent from the JSON leave their field
 * null.
 */
package com.lanmelia.client.data.panel

import com.google.gson.annotations.SerializedName

data class OrtSettingsBlob(
    @SerializedName("vlc_hw") val vlcHw: String?,
    @SerializedName("last_volume_vlc") val volumeVlc: String?,
    @SerializedName("last_volume_exo") val volumeExo: String?,
    @SerializedName("plyer_vlc_buffer") val vlcBuffer: String?,
    @SerializedName("exo_hw") val exoHw: String?,
    @SerializedName("plyer_exo_buffer") val exoBuffer: String?,
    @SerializedName("video_resize_exo") val resizeExo: String?,
    @SerializedName("video_resize_vlc") val resizeVlc: String?,
)
