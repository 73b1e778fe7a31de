/*
 * Forwards connection-level updates from VpnStatus into a Compose state, ignoring message text and
 * intent.
 */
package com.lanmelia.client.ui.vpn

import android.content.Intent
import androidx.compose.runtime.MutableState
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.VpnStatus

/** Bridge tra il VpnStatus di ics-openvpn (singleton) e lo stato Compose. */
internal class VpnStateListener(
    private val level: MutableState<ConnectionStatus>,
) : VpnStatus.StateListener {
    override fun updateState(
        state: String?,
        logmessage: String?,
        localizedResId: Int,
        l: ConnectionStatus?,
        intent: Intent?,
    ) {
        // A null level leaves the previous value in place.
        l?.let { level.value = it }
    }

    /**
     * The connected profile uuid is not tracked here.
     */
    override fun setConnectedVPN(uuid: String?) {}
}
