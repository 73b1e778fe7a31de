/*
 * Writes the captured recording into actionState when invoked, so code reading that state sees it.
 */
package com.lanmelia.client.ui.rec

import androidx.compose.runtime.MutableState
import com.lanmelia.client.data.rec.Rec

internal class RecAction(
    private val rec: Rec,
    private val actionState: MutableState<Rec?>
) : () -> Unit {
    override fun invoke() {
        actionState.value = rec
    }
}
