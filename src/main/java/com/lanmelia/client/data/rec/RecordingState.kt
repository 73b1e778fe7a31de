package com.lanmelia.client.data.rec

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Whether a recording is running; the live player's REC pill follows it. */
object RecordingState {
    internal val running = MutableStateFlow(false)
    val recording: StateFlow<Boolean> = running
}
