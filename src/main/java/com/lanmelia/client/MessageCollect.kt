package com.lanmelia.client

import androidx.compose.runtime.MutableState
import com.lanmelia.client.data.local.Prefs
import com.lanmelia.client.data.panel.PanelMqtt
import com.lanmelia.client.data.remind.ProgramRemind
import com.lanmelia.client.data.remind.RemindDb
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Shows every message arriving over MQTT in the popup.
internal suspend fun collectMessages(popup: MutableState<String?>) {
    // Unlike the heartbeat, this replaces any popup already showing.
    PanelMqtt.incoming.collect { popup.value = it }
}

/**
 * Heartbeat loop. Shows the panel's active message unless it is blank, was
 * already read (`lastReadMessage`) or another popup is already showing.
 */
internal suspend fun heartbeatLoop(
    profile: String,
    context: android.content.Context,
    popup: MutableState<String?>,
) {
    while (true) {
        val r = Services.panel.heartbeat(profile, Prefs.deviceId(context))
        // A null response counts as no message, and the loop keeps polling.
        val msg = if (r != null && r.hasActiveMessage) r.message else null
        if (
            !msg.isNullOrBlank() &&
            msg != Prefs.lastReadMessage(context) &&
            popup.value == null
        ) {
            popup.value = msg
        }
        delay(5 * 60_000L) // check for a new message every 5 minutes
    }
}

/**
 * Program-reminder loop. Every 20 seconds, when no reminder is showing and the
 * panel config enables reminders, takes the next due one and marks it notified.
 */
internal suspend fun reminderLoop(
    context: android.content.Context,
    reminder: MutableState<ProgramRemind?>,
    profile: String,
) {
    val db = RemindDb.get(context)
    while (true) {
        // Nothing is fetched while a reminder is still showing, so one never replaces another.
        if (reminder.value == null && Services.config?.showReminders == true) {
            val due = withContext(Dispatchers.IO) {
                // Marking it notified in the same IO block keeps the next pass from returning it
                // again.
                db.due(profile, System.currentTimeMillis())?.also {
                    db.setStatus(it.id, RemindDb.NOTIFIED)
                }
            }
            reminder.value = due
        }
        delay(20_000)
    }
}
