/*
 * Reads the device's public IP from a web service, returning "N/D" on any failure.
 */
package com.lanmelia.client.ui.vpn

import java.net.URL

internal suspend fun fetchPublicIp(): String =
    runCatching {
        String(URL("https://api.ipify.org").readBytes(), Charsets.UTF_8).trim()
    }.getOrDefault("N/D")
