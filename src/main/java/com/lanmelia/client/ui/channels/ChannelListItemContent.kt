/*
 * Adds one tappable row per string in items to a lazy list, each followed by a thin divider. A
 * row's text is amber when its string equals currentProfile.value and white otherwise. Tap and
 * long-press handlers come from SelectProfileAction and RemoveProfileAction, which receive the
 * shared state holders.
 */
package com.lanmelia.client.ui.channels

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanmelia.client.ui.common.QText

@OptIn(ExperimentalFoundationApi::class)
fun LazyListScope.ChannelListItemContent(
    items: List<String>,
    ctx: Context,
    state: State<ChannelListUiState>,
    vm: ChannelListViewModel,
    profiles: MutableState<List<String>>,
    currentProfile: MutableState<String>,
    profilesOpen: MutableState<Boolean>
) {
    // No key is passed, so rows are tracked by position, and removing a string shifts the rows
    // after it.
    items(items) { p ->
        val isSelected = p == currentProfile.value
        // Both handlers are rebuilt on each recomposition of the row, so they capture the current
        // string p.
        val onClick = SelectProfileAction(ctx, p, currentProfile, profilesOpen, state, vm)
        val longClick = RemoveProfileAction(ctx, p, profiles, currentProfile)
        
        Row(
            Modifier.fillMaxWidth().combinedClickable(onClick = onClick, onLongClick = longClick)
                .padding(horizontal = 15.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) { QText(p, size = 16.sp, color = if (isSelected) Color(0xFFFFC300) else Color.White, maxLines = 1) }
        
        // The divider is 0.5 dp of white at alpha 0x33, about 20 percent opacity.
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(Color(0x33FFFFFF)))
    }
}
