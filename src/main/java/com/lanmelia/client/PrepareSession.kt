package com.lanmelia.client

import android.content.Context

import com.lanmelia.client.data.panel.PanelMqtt
import com.lanmelia.client.data.panel.VpnAutoConnect
import com.lanmelia.client.data.xtream.ContentCache
import com.lanmelia.client.data.xtream.Session

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Prefetches the content cache, starts the panel MQTT listener and the VPN
 * auto-connect for the session; the public IP is fetched once (best-effort).
 */
internal suspend fun prepareSession(session: Session, context: Context) {
    ContentCache.prefetch(session)
    PanelMqtt.ensure(context, session.username)
    VpnAutoConnect.maybeConnect(context, session.username)
    if (!MenuOnce.ipFetched) {
        // The flag is set before fetching, so a failed fetch is not retried while it stays set.
        MenuOnce.ipFetched = true
        // The network read blocks, so it runs on the IO dispatcher.
        withContext(Dispatchers.IO) { fetchPublicIp(context) }
    }
}

/** Process-wide, so leaving the route that applied the session does not cancel the preparation. */
private val sessionScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/** Runs [prepareSession] for a session just applied (after login, or restored by boot). */
internal fun applySession(session: Session, context: Context) {
    sessionScope.launch { prepareSession(session, context.applicationContext) }
}
