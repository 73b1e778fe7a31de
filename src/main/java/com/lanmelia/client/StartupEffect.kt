package com.lanmelia.client

import android.content.Context

import com.lanmelia.client.data.panel.PanelMqtt

/**
 * Runs on the login route, before any session exists: keeps the standalone panel MQTT link up,
 * through which the panel can push a login to this device.
 */
internal fun startupEffect(context: Context) {
    PanelMqtt.ensure(context, null)
}
