/*
 * Renders one row of a live channel list as a callable composable: an instance holds the channel
 * items, the player view model, the observed player state, the shared fullscreen flag and the
 * current programme, and invoke(i) draws the row for items[i]. Reading playerState.value.index
 * during composition picks the selected row, so an index change restyles rows on recomposition. A
 * click either starts playback through vm.play or, on the selected row, sets the caller's
 * fullscreen flag.
 */
package com.lanmelia.client.ui.live

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lanmelia.client.ui.channels.GridItem
import com.lanmelia.client.ui.common.QText

/**
 * now is one programme for the whole list; only the selected row shows its title, and a null value
 * leaves that row with the channel title alone.
 */
private class NewLivePlayerItemContent(private val items: List<GridItem>, private val vm: LivePlayerViewModel, private val playerState: State<LivePlayerUiState>, private val fullscreenState: MutableState<Boolean>,
    private val now: EpgRow?
) {
    @Composable
    operator fun invoke(i: Int) {
        // i must be a valid index into items, or the lookup throws.
        val item = items[i]
        // With a player index of 3, only invoke(3) takes the selected styling and every other row
        // stays plain.
        val selected = i == playerState.value.index
        // Focus is remembered per row and drives only the focus tint, separate from the selection
        // strip.
        val focused = remember { mutableStateOf(false) }
        val stripBg = if (selected) Brush.horizontalGradient(listOf(Color(0x2E35C7D6), Color.Transparent))
            else Brush.horizontalGradient(listOf(Color.Transparent, Color.Transparent))
        // The focus tint is drawn first and the selection gradient over it, and padding comes
        // after clickable so the whole padded area takes clicks.
        val itemModifier = Modifier.fillMaxWidth()
            .onFocusChanged { focused.value = it.isFocused }
            .background(if (focused.value) Color(0x4435C7D6) else Color.Transparent)
            .background(stripBg)
            .clickable(onClick = {
                // Selecting the already playing channel switches to fullscreen
                if (selected) fullscreenState.value = true else vm.play(i)
            })
            .padding(horizontal = 16.dp, vertical = 11.dp)
        Row(itemModifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            if (selected) {
                // The 3 dp accent bar takes width, so the icon's start padding drops from 9 to 6
                // dp and the icon stays at 9 dp from the row start.
                Box(Modifier.size(width = 3.dp, height = 34.dp).background(Teal))
            }
            Box(
                Modifier.padding(start = if (selected) 6.dp else 9.dp).size(34.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFF12202F)),
                contentAlignment = Alignment.TopStart,
            ) {
                AsyncImage(model = item.icon, contentDescription = null,
                    modifier = Modifier.fillMaxSize().padding(4.dp), contentScale = ContentScale.Fit)
            }
            Column(modifier = Modifier.padding(start = 12.dp), verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
                QText(
                    item.title,
                    size = 14.sp,
                    weight = if (selected) FontWeight.Bold else FontWeight.Medium,
                    color = if (selected) TealText else Color(0xFFC6D3E0),
                    maxLines = 1,
                )
                if (selected) {
                    if (now != null) QText(
                        now.title,
                        size = 11.sp,
                        color = Muted,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
