package com.lanmelia.client

/**
 * Fixed identifiers the panel knows this app by. Placeholders, like the licence id in
 * PanelRepository: each build for a panel puts its own values here.
 */
object AppConfig {
    /** App code: licence and heartbeat `an`, blob key prefix, MQTT appname and ann topic. */
    const val AN = "YOUR_APP_CODE"
    /** App label: licence `ea`, MQTT ann topic and fallback app name. */
    const val APP_LABEL = "YOUR_APP_LABEL"
    /** Licensed package: licence `eb`, heartbeat `p`, MQTT "package". */
    const val LIC_PACKAGE = "YOUR_LICENSE_PACKAGE"
    /** Panel protocol version sent as heartbeat `version`. */
    const val PANEL_VERSION = "YOUR_PANEL_VERSION"
}
