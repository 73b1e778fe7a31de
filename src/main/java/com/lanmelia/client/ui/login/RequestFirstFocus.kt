/*
 * Asks the first control for focus and ignores any exception that call throws.
 */
package com.lanmelia.client.ui.login

import androidx.compose.ui.focus.FocusRequester

internal fun requestFirstFocus(first: FocusRequester) {
    runCatching { first.requestFocus() }
}
