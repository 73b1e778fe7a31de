/*
 * Holds panel settings that Gson fills from the JSON keys named in @SerializedName, so properties
 * can be renamed without changing parsing.
 */
package com.lanmelia.client.data.panel

import com.google.gson.annotations.SerializedName

/**
 * Every field, flags included, is a nullable String, so a missing key leaves null and callers must
 * interpret the text themselves.
 */
data class SettingsBlob(
    @SerializedName("app_language")          val language: String?,
    @SerializedName("message_enabled")       val messageEnabled: String?,
    @SerializedName("announcement_enabled")  val announcementEnabled: String?,
    @SerializedName("login_logo")            val loginLogo: String?,
    @SerializedName("bjob")                  val appLogo: String?,
    @SerializedName("settings_app")          val settingsApp: String?,
    @SerializedName("settings_account")      val settingsAccount: String?,
    @SerializedName("load_last_channel")     val loadLastChannel: String?,
    @SerializedName("show_cat_count")        val showCatCount: String?,
    @SerializedName("vpn_login_view")        val vpnLoginView: String?,
    @SerializedName("hide_other_login_type") val hideOtherLoginType: String?,
)
