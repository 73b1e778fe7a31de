package com.lanmelia.client

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch

/** Panel messages for the popup: pushed over MQTT, and polled with the heartbeat. */
internal object MessageWatcher {
    /**
     * The message on screen, which MessageHost shows and clears. MQTT messages replace it; the
     * heartbeat fills it only while it is empty.
     */
    val popup = mutableStateOf<String?>(null)

    fun watch(profile: String, context: Context): Flow<String?> = channelFlow {
        launch { collectMessages(popup) }
        launch { heartbeatLoop(profile, context, popup) }
        snapshotFlow { popup.value }.collect { send(it) }
    }
}
