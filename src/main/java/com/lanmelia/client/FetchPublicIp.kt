/*
 * Fetches the device's public IP from a JSON web service and stores it in Prefs, ignoring every
 * failure.
 */
package com.lanmelia.client

import android.content.Context

import com.lanmelia.client.data.local.Prefs

import java.net.URL

import org.json.JSONObject

internal fun fetchPublicIp(context: Context) {
    try {
        val txt = URL("https://api.ipify.org/?format=json").readText()
        val ip = JSONObject(txt).optString("ip")
        // optString yields an empty string when "ip" is absent, so nothing is stored then.
        if (ip.isNotBlank()) Prefs.setPublicIp(context, ip)
    } catch (_: Throwable) {}
}
