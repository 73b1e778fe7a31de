package com.lanmelia.client.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

/**
 * onFocusChanged handler that stores whether the category row holds focus.
 */
internal class CatFocusHandler(private val catFocused: MutableState<Boolean>) : (FocusState) -> Unit {
    /**
     * hasFocus is true when the row itself or any child inside it holds focus.
     */
    override fun invoke(state: FocusState) {
        catFocused.value = state.hasFocus
    }
}
