/*
 * Wraps the JSON ovpn array, which is null when that key is absent.
 */
package com.lanmelia.client.data.panel

data class OvpnResponse(
    val ovpn: List<OvpnServer>?,
)
