/*
 * Holds per-button settings read from JSON by Gson, one nullable String per key, plus a signup URL
 * alongside the button entries.
 */
package com.lanmelia.client.data.panel

import com.google.gson.annotations.SerializedName

/**
 * Every property carries an explicit SerializedName, even ms, whose key matches its name, so
 * renaming a Kotlin property does not change which JSON key fills it. All values stay raw strings,
 * including signupUrl, so any parsing to numbers, booleans or links happens in the code that reads
 * this object.
 */
data class ButtonBlob(
    @SerializedName("btn_live")    val btnLive: String?,
    @SerializedName("btn_vod")     val btnVod: String?,
    @SerializedName("btn_series")  val btnSeries: String?,
    @SerializedName("btn_epg")     val btnEpg: String?,
    @SerializedName("btn_radio")   val btnRadio: String?,
    @SerializedName("btn_catchup") val btnCatchup: String?,
    @SerializedName("btn_account") val btnAccount: String?,
    @SerializedName("btn_pr")      val btnPr: String?,
    @SerializedName("btn_rec")     val btnRec: String?,
    @SerializedName("btn_vpn")     val btnVpn: String?,
    @SerializedName("btn_noti")    val btnNoti: String?,
    @SerializedName("btn_update")  val btnUpdate: String?,
    @SerializedName("btn_fav")     val btnFav: String?,
    @SerializedName("ms")          val ms: String?,
    @SerializedName("btn_signup")  val btnSignup: String?,
    @SerializedName("signup_url")  val signupUrl: String?,
    @SerializedName("btn_login_settings") val btnLoginSettings: String?,
    @SerializedName("btn_login_account")  val btnLoginAccount: String?,
)
