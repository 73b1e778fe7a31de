package com.lanmelia.client

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import com.lanmelia.client.data.remind.ProgramRemind
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch

/** Due programme reminders for the popup, from reminderLoop. */
internal object ProgramRemindersManager {
    /** The reminder on screen, which ReminderHost shows and clears; the next is fetched only while it is empty. */
    val current = mutableStateOf<ProgramRemind?>(null)

    fun watch(context: Context, profile: String): Flow<ProgramRemind?> = channelFlow {
        launch { reminderLoop(context, current, profile) }
        snapshotFlow { current.value }.collect { send(it) }
    }
}
