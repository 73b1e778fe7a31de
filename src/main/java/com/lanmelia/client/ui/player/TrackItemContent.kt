/*
 * Renders the track row at a list index, shown as selected from the track's own flag; tapping it
 * passes the track id to onPick and then calls onDismiss.
 */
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
        // The click lambda is remembered against onPick, the track and onDismiss, so it is rebuilt
        // only when one of those changes.
        TrackRow(t.name, t.selected, remember(onPick, t, onDismiss) {
            {
                onPick(t.id)
                onDismiss()
            }
        })
    }
}
