package com.lanmelia.client.data.panel

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

import de.blinkt.openvpn.core.IOpenVPNServiceInternal
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.VpnStatus

/**
 * Disconnect via the engine's background service, bound from the given context.
 * [isConnected] reads the process-wide [VpnStatus].
 */
object OpenVpnStatus {

    /**
     * Returns before the tunnel stops: stopping runs only once the bind connects, so isConnected()
     * may still report true afterwards.
     */
    fun disconnect(context: Context) {
        val intent = Intent(context, OpenVPNService::class.java)
        intent.action = "de.blinkt.openvpn.START_SERVICE"
        context.bindService(intent, object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                // A null binder or a failing stop is ignored, so disconnect never throws from
                // here.
                try { IOpenVPNServiceInternal.Stub.asInterface(service).stopVPN(false) } catch (_: Exception) {}
                // Unbinds at once so the connection is not kept after the single stop call.
                try { context.unbindService(this) } catch (_: Throwable) {}
            }
            override fun onServiceDisconnected(name: ComponentName?) {}
        }, Context.BIND_AUTO_CREATE)
    }

    /** True while the tunnel is up, according to [VpnStatus]. */
    fun isConnected(): Boolean = VpnStatus.isVPNActive()
}
