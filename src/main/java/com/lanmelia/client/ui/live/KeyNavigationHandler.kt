/*
 * Consumes left and right D-pad presses to step the view model to the previous or next category.
 * It does nothing while either track dialog flag is set.
 */
package com.lanmelia.client.ui.live

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Handles ← / → D-pad navigation between categories.
 * Ignored while the audio or subtitle track dialog is open.
 */
internal class KeyNavigationHandler(
    private val vm: LivePlayerViewModel,
    private val audioDlg: MutableState<Boolean>,
    private val subDlg: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down is handled, so each press moves one category and key-up events are never
        // consumed.
        if (event.type != KeyEventType.KeyDown) return false
        // Returning false leaves the event unconsumed for other handlers.
        if (audioDlg.value || subDlg.value) return false
        return when (event.key) {
            Key.DirectionRight -> { vm.nextCat(); true }
            Key.DirectionLeft  -> { vm.prevCat(); true }
            else -> false
        }
    }
}
