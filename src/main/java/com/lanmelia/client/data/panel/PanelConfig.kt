package com.lanmelia.client.data.panel

// A panel flag counts as on when it reads "Yes" (any case).
private fun isOn(value: String): Boolean = value.equals("Yes", true) || value.equals("yes", true)

/**
 * Resolves the per-portal button flags for the portal at [index] (0-based).
 * Portal 0 reads the plain keys (`btn_live`); later portals append index + 1
 * (`btn_live2`, …). A key missing from [PanelConfig.buttons] keeps the current value.
 */
fun PanelConfig.forPortal(index: Int): PanelConfig {
    val suffix = if (index <= 0) "" else "${index + 1}"
    fun flag(key: String, fallback: Boolean): Boolean {
        val raw = buttons["$key$suffix"]
        return if (raw != null) isOn(raw) else fallback
    }
    return copy(
        showLive = flag("btn_live", showLive),
        showVod = flag("btn_vod", showVod),
        showSeries = flag("btn_series", showSeries),
        showEpg = flag("btn_epg", showEpg),
        showRadio = flag("btn_radio", showRadio),
        showCatchup = flag("btn_catchup", showCatchup),
    )
}
