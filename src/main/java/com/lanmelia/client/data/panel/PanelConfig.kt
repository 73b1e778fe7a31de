/*
 * Holds the settings a panel supplies to the client, such as which sections to show, player
 * choices and buffer sizes, login, update and VPN options, and service URLs, with defaults for
 * most of them. forPortal derives a per-portal copy by reading raw string flags from the buttons
 * map and using isOn to decide whether each one is set.
 */
package com.lanmelia.client.data.panel

/**
 * Most fields have defaults, so callers must pass only the nullable strings and the nine Boolean
 * section and maintenance flags without defaults.
 */
data class PanelConfig(
    val serverBase: String?,
    val buttons: Map<String, String> = emptyMap(),
    val portals: List<Portal> = emptyList(),
    val panelType: String?,
    val portalName: String?,
    val showLive: Boolean,
    val showVod: Boolean,
    val showSeries: Boolean,
    val showRadio: Boolean,
    val showCatchup: Boolean,
    val showEpg: Boolean,
    val language: String?,
    val maintenance: Boolean,
    val maintenanceMessage: String?,
    val playerLive: String = "EXO",
    val playerVod: String = "VLC",
    val playerSeries: String = "VLC",
    val vlcHw: Boolean = true,
    val exoHw: Boolean = true,
    val volumeVlc: Int? = null,
    val volumeExo: Int? = null,
    val resizeExo: String? = null,
    val resizeVlc: String? = null,
    val vlcBufferMs: Int = 1500,
    val exoBufferMs: Int = 10000,
    val streamType: String = "ts",
    val showFavorites: Boolean = true,
    val showMultiscreen: Boolean = false,
    val showAccount: Boolean = true,
    val showVpn: Boolean = true,
    val showReminders: Boolean = false,
    val showRecord: Boolean = false,
    val showMessage: Boolean = true,
    val showUpdate: Boolean = true,
    val loginSettingsButton: Boolean = true,
    val loginAccountsButton: Boolean = true,
    val signup: Boolean = false,
    val signupUrl: String? = null,
    val appName: String? = null,
    val loginType: String? = null,
    val versionCode: Int = 0,
    val apkAutoUpdate: Boolean = true,
    val showExpire: Boolean = false,
    val epgMode: Boolean = false,
    val apkUrl: String? = null,
    val epgUrl: String? = null,
    val ovpnUrl: String? = null,
    val messagesEnabled: Boolean = true,
    val announcementsEnabled: Boolean = true,
    val showLoginLogo: Boolean = true,
    val showAppLogo: Boolean = true,
    val settingsApp: Boolean = true,
    val settingsAccount: Boolean = true,
    val loadLastChannel: Boolean = false,
    val showCatCount: Boolean = true,
    val vpnAutoConnectView: Boolean = true,
    val hideOtherLoginType: Boolean = false,
    val activationUrl: String? = null,
    val supportEmail: String? = null,
    val supportPhone: String? = null,
    val cid: String = "client",
    val appId: String? = null,
    val mqttUrl: String? = null,
    val socketUrl: String? = null,
    val backupUrl: String? = null,
    val logUrl: String? = null,
) {
    // A null panelType yields false, because the null-receiver equals only matches a null
    // argument.
    val showAllStreams: Boolean get() = panelType.equals("m3u", true)
}

// A panel flag counts as on when it reads "Yes" (any case).
private fun isOn(value: String): Boolean = value.equals("Yes", true) || value.equals("yes", true)

/**
 * Resolves the per-portal button flags for the portal at [index] (0-based).
 * Portal 0 reads the plain keys (`btn_live`); later portals append index + 1
 * (`btn_live2`, …). A key missing from [PanelConfig.buttons] keeps the current value.
 */
fun PanelConfig.forPortal(index: Int): PanelConfig {
    // A negative index is treated like 0, so -1 also reads the plain keys. Index 1 gives suffix
    // "2".
    val suffix = if (index <= 0) "" else "${index + 1}"
    fun flag(key: String, fallback: Boolean): Boolean {
        // For example, key "btn_vod" at index 2 looks up "btn_vod3".
        val raw = buttons["$key$suffix"]
        // A present value other than "Yes" in any case, such as "No" or "1", turns the flag off
        // even when the fallback was true.
        return if (raw != null) isOn(raw) else fallback
    }
    // Only these six flags change. Buttons, portals and every other field are carried over by copy
    // unchanged.
    return copy(
        showLive = flag("btn_live", showLive),
        showVod = flag("btn_vod", showVod),
        showSeries = flag("btn_series", showSeries),
        showEpg = flag("btn_epg", showEpg),
        showRadio = flag("btn_radio", showRadio),
        showCatchup = flag("btn_catchup", showCatchup),
    )
}
