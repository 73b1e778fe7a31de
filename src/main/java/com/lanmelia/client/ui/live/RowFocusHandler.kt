/*
 * Copies a focus state's hasFocus, true when the node or a descendant holds focus, into shared
 * state.
 */
package com.lanmelia.client.ui.live

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class RowFocusHandler(private val rowFocused: MutableState<Boolean>) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) { rowFocused.value = state.hasFocus }
}
