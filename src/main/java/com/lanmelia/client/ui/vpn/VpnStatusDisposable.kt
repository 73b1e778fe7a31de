/*
 * Unregisters a state listener and a byte-count listener from VpnStatus together when a Compose
 * effect is disposed.
 */
package com.lanmelia.client.ui.vpn

import androidx.compose.runtime.DisposableEffectResult
import de.blinkt.openvpn.core.VpnStatus

/** Accoppia la rimozione dei due listener VpnStatus. */
internal class VpnStatusDisposable(
    private val sl: VpnStateListener,
    private val bl: VpnStatus.ByteCountListener,
) : DisposableEffectResult {
    override fun dispose() {
        VpnStatus.removeStateListener(sl)
        VpnStatus.removeByteCountListener(bl)
    }
}
