/*
 * Renders the row that turns tracks off, shown as selected when no track is selected; tapping it
 * calls onOff and then onDismiss.
 */
package com.lanmelia.client.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class TrackPickerOffItem(
    private val tracks: List<Track>,
    private val onOff: () -> Unit,
    private val onDismiss: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        // An empty track list also counts as none selected, so the row then appears selected.
        val noneSelected = tracks.none { it.selected }
        TrackRow("Desativado", noneSelected, remember(onOff, onDismiss) {
            {
                onOff()
                onDismiss()
            }
        })
    }
}
