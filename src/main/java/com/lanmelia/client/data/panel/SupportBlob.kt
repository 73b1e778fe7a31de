package com.lanmelia.client.data.panel

import com.google.gson.annotations.SerializedName

/** Blob supporto. */
data class SupportBlob(
    @SerializedName("support_email") val email: String?,
    @SerializedName("support_phone") val phone: String?,
)
