/*
 * Shows the buttons for one recording: play when it is recorded and its file exists, then stop for
 * a live recording or remove for any other status. Play and remove only write to the shared state
 * holders, for the caller to act on, while stop calls the recording service directly. Each handler
 * also sets action to null.
 */
package com.lanmelia.client.ui.rec

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanmelia.client.data.rec.Rec
import com.lanmelia.client.data.rec.RecDb
import com.lanmelia.client.data.rec.RecordingService
import com.lanmelia.client.ui.common.OrButton
import java.io.File

@Composable
internal fun RecordingActions(
    r: Rec,
    context: Context,
    playing: MutableState<File?>,
    action: MutableState<Rec?>,
    confirmRemove: MutableState<Rec?>,
) {
    // A recorded entry whose file is missing, or is a directory, gets no play button.
    if (r.status == RecDb.RECORDED && File(r.path).isFile) {
        val play = remember(r) { { playing.value = File(r.path); action.value = null } }
        OrButton("Reproduzir", play, modifier = Modifier.fillMaxWidth(), height = 40.dp)
        Spacer(Modifier.height(8.dp))
    }
    if (r.status == RecDb.RECORDING_NOW) {
        // This is keyed on context rather than r, since the handler never reads the recording.
        val stop = remember(context) { { RecordingService.stop(context); action.value = null } }
        OrButton("Parar gravação", stop, modifier = Modifier.fillMaxWidth(), height = 40.dp, danger = true)
    } else {
        val remove = remember(r) { { confirmRemove.value = r; action.value = null } }
        OrButton("Remover", remove, modifier = Modifier.fillMaxWidth(), height = 40.dp, danger = true)
    }
}
