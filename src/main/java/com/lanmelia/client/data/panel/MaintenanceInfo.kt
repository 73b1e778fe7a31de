/*
 * Gson maps the mnt_status and mnt_message JSON keys onto status and message.
 */
package com.lanmelia.client.data.panel

import com.google.gson.annotations.SerializedName

data class MaintenanceInfo(
    @SerializedName("mnt_status") val status: String?,
    @SerializedName("mnt_message") val message: String?,
)
