/*
 * Renders a series detail screen from the state emitted by SeriesDetailViewModel: a full-bleed
 * backdrop, an info panel with poster, metadata, plot and an optional trailer button, and a right
 * panel with season chips and the episode list of the chosen season. The selected season is local
 * UI state, while everything shown comes from the collected state. Playback and in-app trailers go
 * back to the caller through onPlay and onTrailer. Non-YouTube trailers are opened through
 * openTrailer.
 */
package com.lanmelia.client.ui.series

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.lanmelia.client.R
import com.lanmelia.client.ui.common.OrButton
import com.lanmelia.client.ui.common.PosterImage
import com.lanmelia.client.ui.common.QText
import com.lanmelia.client.ui.theme.orBg
import com.lanmelia.client.ui.theme.orFocus
import com.lanmelia.client.ui.theme.orLiteGray
import com.lanmelia.client.ui.trailer.youtubeId
import com.lanmelia.client.ui.vod.openTrailer

@Composable
fun SeriesDetailScreen(
    vm: SeriesDetailViewModel,
    onBack: () -> Unit,
    onPlay: (List<EpisodeRow>, Int, SeriesDetailUiState) -> Unit,
    onTrailer: (String) -> Unit = {},
) {
    // Collected with lifecycle awareness, so emissions are only gathered while the screen's
    // lifecycle is at least started, and each new emission recomposes the screen.
    val state by vm.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Keyed on state.seasons, so when the season list changes, for example once loading fills it,
    // the choice resets to the first season. A user's pick survives other state updates. With no
    // seasons it is null.
    var selectedSeason by remember(state.seasons) { mutableStateOf<String?>(state.seasons.firstOrNull()) }
    // Falls back to an empty list when no season is selected or the map has no entry for it, which
    // leads to the empty-episodes message below.
    val episodes = selectedSeason?.let { state.episodesBySeason[it] }.orEmpty()

    Box(modifier = Modifier.fillMaxSize().background(orBg)) {
        AsyncImage(
            model = state.backdrop,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize(),
        )
        // Darkening overlay drawn over the backdrop at 70% opacity and stretched to the screen
        // with FillBounds.
        Image(
            painter = painterResource(R.drawable.corner_shadow),
            contentDescription = null,
            contentScale = ContentScale.FillBounds,
            modifier = Modifier.fillMaxSize().alpha(0.7f),
        )
        // Content sits inside a 10dp inset, rounded, translucent black panel, with a further 10dp
        // inner padding.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(10.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(Color(0xC4000000))
                .padding(10.dp),
        ) {
            // info panel
            Column(modifier = Modifier.width(300.dp).fillMaxHeight()) {
                Row {
                    Box(
                        modifier = Modifier
                            .size(120.dp, 180.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(Color(0x66000000)),
                    ) {
                        // The poster is drawn at 60% opacity over a darker box, so a missing cover
                        // still leaves a visible placeholder frame.
                        PosterImage(url = state.cover, modifier = Modifier.fillMaxSize(), alpha = 0.6f)
                    }
                    Column(modifier = Modifier.padding(start = 10.dp).weight(1f)) {
                        QText(state.title, size = 18.sp, maxLines = 3, weight = FontWeight.Bold)
                        // Each optional field is only rendered when non-null, so absent metadata
                        // takes no space. The rating gets a leading space to separate it from the
                        // star icon.
                        state.rating?.let {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Image(painterResource(R.drawable.start_icon), null, Modifier.size(14.dp))
                                QText(" $it", size = 12.sp, color = Color(0xFFFFC107), weight = FontWeight.Bold)
                            }
                        }
                        state.releaseDate?.let { QText(it, size = 12.sp, color = Color(0xFF86CDED)) }
                        state.genre?.let { QText(it, size = 12.sp, maxLines = 2, color = Color(0xFFA9D379)) }
                        state.cast?.let { QText(it, size = 12.sp, color = Color(0xFF19A4E3), maxLines = 1, weight = FontWeight.Bold) }
                        state.director?.let { QText(it, size = 12.sp, color = Color(0xFFB3BCED), maxLines = 1, weight = FontWeight.Bold) }
                    }
                }
                Spacer(Modifier.height(8.dp))
                // The plot takes all height left in the column and scrolls on its own, so a long
                // plot cannot push the trailer button off screen.
                Box(modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
                    QText(state.plot.orEmpty(), size = 13.sp, color = Color.White, lineHeight = 17.sp)
                }
                // A blank trailer string hides the button. On click, if youtubeId finds an id,
                // only that id goes to onTrailer. Otherwise the raw string is handed to
                // openTrailer with the context.
                state.trailer?.takeIf { it.isNotBlank() }?.let { tr ->
                    OrButton(
                        "Trailer",
                        onClick = { youtubeId(tr)?.let(onTrailer) ?: openTrailer(context, tr) },
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        height = 40.dp,
                    )
                }
            }
            // right panel
            Column(modifier = Modifier.weight(1f).fillMaxHeight().padding(start = 15.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Tapping a chip only changes selectedSeason, which recomputes episodes on the
                    // next composition. The chip matching the selection gets the focus colour.
                    state.seasons.forEach { s ->
                        val selected = s == selectedSeason
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(25.dp))
                                .background(if (selected) orFocus else Color(0x99000000))
                                .clickable { selectedSeason = s }
                                .padding(horizontal = 18.dp, vertical = 8.dp),
                        ) { QText("Temporada $s", size = 14.sp, weight = FontWeight.Bold) }
                    }
                }
                Spacer(Modifier.height(10.dp))
                Box(modifier = Modifier.weight(1f).fillMaxWidth().background(Color(0x66000000))) {
                    // Branch order sets priority: a loading flag shows the spinner even if
                    // episodes exist, and an error shows before the empty check.
                    when {
                        state.loading -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = orFocus)
                        state.error != null -> QText(state.error!!, modifier = Modifier.align(Alignment.Center), color = Color(0xFFFF5252))
                        episodes.isEmpty() -> QText("Sem episódios", modifier = Modifier.align(Alignment.Center), color = orLiteGray)
                        else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                            // onPlay gets the whole episode list of the selected season, the
                            // tapped index and the current state, so the caller can start at that
                            // episode and continue through the rest. Every item is enabled.
                            itemsIndexed(episodes) { index, ep ->
                                EpisodeItem(ep, enabled = true, onClick = { onPlay(episodes, index, state) })
                            }
                        }
                    }
                }
            }
        }
    }
}
