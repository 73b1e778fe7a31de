package com.lanmelia.client.data.panel

import android.content.Context
import android.util.Log
import com.lanmelia.client.data.local.Prefs
import de.blinkt.openvpn.core.VpnStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Auto-connessione VPN all'avvio (se abilitata nelle preferenze).
 *
 * Interroga il pannello e sceglie il server: l'ULTIMO usato (`lastVpnId`)
 * se ancora nella lista, altrimenti il primo. Parte UNA volta sola per
 * processo (vedi [tried]). Fail-soft: se il pannello non risponde, o il
 * consenso VPN non è ancora concesso, non connette e basta.
 */
object VpnAutoConnect {

    private const val TAG = "XCIPTV_TAG"

    @Volatile private var tried = false

    suspend fun maybeConnect(context: Context, username: String) {
        if (tried) return
        // The flag is set before the preference and consent checks, so a call that returns early
        // still uses up the single attempt for this process.
        tried = true

        if (!Prefs.autoConnectVpn(context)) return
        if (VpnStatus.isVPNActive()) {
            Log.i(TAG, "AUTO CONNECT: VPN già attiva")
            return
        }
        // Senza il consenso di sistema non si può avviare la VPN da qui:
        // non insistiamo.
        if (OpenVpnEngine.permissionIntent(context) != null) {
            Log.w(TAG, "AUTO CONNECT: consenso VPN non ancora concesso, salto")
            return
        }

        withContext(Dispatchers.IO) {
            runCatching {
                val repo = VpnRepository()
                val servers = repo.servers(username)
                // Ultimo server usato: se c'è ed è ancora nella lista
                // riconnetti a QUELLO, altrimenti ripiega sul primo.
                val lastId = Prefs.lastVpnId(context)
                // A missing or unknown last id falls back to the first server; an empty list gives
                // null.
                val server = lastId?.let { id -> servers.firstOrNull { it.id == id } } ?: servers.firstOrNull()
                if (server == null) {
                    Log.w(TAG, "AUTO CONNECT: nessun server VPN dal pannello")
                    return@runCatching
                }
                Log.i(TAG, "AUTO CONNECT: connessione a ${server.country} (${server.state})")
                val text = repo.downloadConfig(server)
                // The label prefers state, then country, then the fixed text "VPN".
                val label = server.state ?: server.country ?: "VPN"
                val profile = OpenVpnEngine.parse(text, label, server.username, server.password)
                // Failures from parsing or starting also end up in onFailure, because this runs
                // inside runCatching.
                withContext(Dispatchers.Main) { OpenVpnEngine.start(context, profile) }
            }.onFailure { Log.e(TAG, "AUTO CONNECT fallito: ${it.message}") }
        }
    }
}
