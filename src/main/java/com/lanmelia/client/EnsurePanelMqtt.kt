package com.lanmelia.client

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.lanmelia.client.data.panel.PanelMqtt
import com.lanmelia.client.data.xtream.Session

/** Garante que o cliente MQTT do painel está ativo. */
@Composable
internal fun ensurePanelMqtt(context: Context, session: Session) {
    // Runs again only when host or username changes, not on every recomposition.
    LaunchedEffect(session.host, session.username) {
        PanelMqtt.ensure(context, null)
    }
}
