/*
 * Draws one row of the episode list for a lazy list item at a given index: a thumbnail on the
 * left, then a title, a line with episode, season and optional duration, and an optional plot. The
 * row reads its display data from items, but a click passes the separate episodes list, the same
 * index and the current detail state to onPlay. Both lists therefore need the same order for the
 * click to match the row. The state is read through its State holder when drawing and when
 * clicked, so the cover fallback and the value sent to onPlay follow the latest state.
 */
package com.lanmelia.client.ui.series

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lanmelia.client.R
import com.lanmelia.client.ui.common.QText

internal class EpisodeItemContent(
    private val items: List<EpisodeRow>,
    private val onPlay: (List<EpisodeRow>, Int, SeriesDetailUiState) -> Unit,
    private val episodes: List<EpisodeRow>,
    private val stateDelegate: State<SeriesDetailUiState>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the lazy list's item count has to come from this
        // list.
        val ep = items[index]
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { onPlay(episodes, index, stateDelegate.value) }
                .padding(10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With no episode image the series cover is loaded instead; the logo shows while
            // loading and if the load fails.
            AsyncImage(
                model = ep.image ?: stateDelegate.value.cover,
                contentDescription = null,
                modifier = Modifier
                    .size(90.dp, 56.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color(0x44000000)),
                placeholder = painterResource(R.drawable.logo),
                error = painterResource(R.drawable.logo),
                contentScale = ContentScale.Crop,
            )
            // weight(1f) gives the text column all width left after the fixed 90dp thumbnail and
            // the row padding.
            Column(
                Modifier
                    .weight(1f)
                    .padding(start = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The title is cut to a single line so rows keep a steady height.
                QText(ep.title, color = Color(0xFFAFADAD), fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                    QText("Episódio ${ep.number}", color = Color(0xFF877336), fontSize = 12.sp)
                    QText(
                        "Temporada ${ep.season}", color = Color(0xFF928F8F), fontSize = 12.sp,
                        modifier = Modifier.padding(start = 20.dp))
                    // With no duration this segment and its 20dp gap are left out entirely.
                    ep.duration?.let {
                        QText(it, color = Color(0xFF928F8F), fontSize = 12.sp,
                            modifier = Modifier.padding(start = 20.dp))
                    }
                }
                // The plot shows only when present and not blank, so a value of spaces draws
                // nothing.
                ep.plot?.takeIf { it.isNotBlank() }?.let {
                    // Capped at two lines with a tight line height to keep the row compact.
                    QText(it, color = Color(0xFFA1A4A4), fontSize = 12.sp, lineHeight = 14.sp, maxLines = 2)
                }
            }
        }
    }
}
