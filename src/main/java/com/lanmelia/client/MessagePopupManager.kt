package com.lanmelia.client

import android.content.Context
import com.lanmelia.client.data.local.Prefs

/** One heartbeat check, made as soon as a profile is active, before the polling starts. */
internal object MessagePopupManager {
    /** The panel's active message unless blank or already read; else the popup already showing. */
    suspend fun popupMessage(context: Context, profile: String): String? {
        val r = Services.panel.heartbeat(profile, Prefs.deviceId(context))
        val msg = if (r != null && r.hasActiveMessage) r.message else null
        return msg?.takeIf { it.isNotBlank() && it != Prefs.lastReadMessage(context) } ?: MessageWatcher.popup.value
    }
}
