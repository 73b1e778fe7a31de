package com.lanmelia.client.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class TrackItemContent(
    private val items: List<Track>,
    private val onPick: (String) -> Unit,
    private val onDismiss: () -> Unit,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        val t = items[index]
        val name = t.name
        val selected = t.selected
        // Keyed on the track and both callbacks, so the click lambda is rebuilt only when one
        // changes; it picks by id, then dismisses.
        TrackRow(name, selected, remember(onPick, t, onDismiss) {
            {
                onPick(t.id)
                onDismiss()
            }
        })
    }
}
