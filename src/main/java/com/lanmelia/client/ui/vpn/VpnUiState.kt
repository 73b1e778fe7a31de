/*
 * Immutable VPN screen snapshot: loading flag, server list, load error, status message.
 */
package com.lanmelia.client.ui.vpn

import com.lanmelia.client.data.panel.OvpnServer

data class VpnUiState(
    val loading: Boolean = true,
    val servers: List<OvpnServer> = emptyList(),
    val error: String? = null,
    val status: String? = null,
)
