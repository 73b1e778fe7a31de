package com.lanmelia.client.data.panel

import com.google.gson.annotations.SerializedName

/** Per-panel portal config (portal URLs + names). */
data class PortalBlob(
    // Slot1 = portal+portal_name; slots 2-5 = portal2..portal5 + portal2_name..portal5_name
    // (defaulted to null so they may be omitted).
    val panel: String?, val portal: String?, @SerializedName("portal_name") val portalName: String?,
    val portal2: String? = null, val portal3: String? = null, val portal4: String? = null, val portal5: String? = null,
    @SerializedName("portal2_name") val portal2Name: String? = null, @SerializedName("portal3_name") val portal3Name: String? = null,
    @SerializedName("portal4_name") val portal4Name: String? = null, @SerializedName("portal5_name") val portal5Name: String? = null,
    @SerializedName("portal_vod") val portalVod: String?, @SerializedName("portal_series") val portalSeries: String?,
)
