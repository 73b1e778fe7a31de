/*
 * Holds app settings parsed from JSON by Gson, with annotations mapping snake_case keys onto
 * camelCase properties.
 */
package com.lanmelia.client.data.panel

import com.google.gson.annotations.SerializedName

/**
 * Every field is a nullable String, so numeric or flag values arrive unparsed.
 */
data class AppBlob(
    val id: String?,
    val appname: String?,
    @SerializedName("login_type")   val loginType: String?,
    @SerializedName("version_code") val versionCode: String?,
    @SerializedName("epg_mode")     val epgMode: String?,
    @SerializedName("apkautoupdate") val apkAutoUpdate: String?,
    @SerializedName("show_expire")   val showExpire: String?,
)
