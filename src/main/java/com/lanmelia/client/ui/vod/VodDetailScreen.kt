/*
 * Renders a movie detail screen from a view model's state flow and launches trailers. The state is
 * collected with lifecycle awareness and laid out as a backdrop, then a shadow image, then a
 * translucent panel on top. Each optional metadata field is shown only when it is non-null. The
 * Trailer button first asks youtubeId for an id to pass to onTrailerId, and falls back to
 * openTrailer, which tries the YouTube app and then the web page.
 */
package com.lanmelia.client.ui.vod

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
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
import com.lanmelia.client.ui.trailer.youtubeId

/**
 * Detalhe do filme — um painel translúcido sobre o backdrop e o sombreado:
 * pôster à esquerda; título, nota, lançamento, gênero, elenco, diretor e
 * sinopse à direita; e os botões Trailer / Reproduzir no rodapé.
 */
@Composable
fun VodDetailScreen(
    model: VodDetailViewModel,
    onBack: () -> Unit,
    onPlay: (VodDetailUiState) -> Unit,
    onTrailerId: (String) -> Unit = {},
) {
    // Collection pauses while the lifecycle is below STARTED, and each new emission recomposes
    // everything that reads state.
    val state by model.state.collectAsStateWithLifecycle()
    // Captured during composition so the Trailer click lambda can start activities later, outside
    // composition.
    val context = LocalContext.current

    Box(Modifier.fillMaxSize().background(orBg)) {
        // Box draws its children in declaration order, so the cropped backdrop sits at the bottom
        // and everything after it is painted over it.
        AsyncImage(
            model = state.backdrop,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize(),
        )
        // FillBounds stretches the shadow drawable to the full screen whatever its aspect ratio,
        // and the 0.7 alpha lets the backdrop show through.
        Image(
            painter = painterResource(R.drawable.corner_shadow),
            contentDescription = null,
            modifier = Modifier.fillMaxSize().alpha(0.7f),
            contentScale = ContentScale.FillBounds,
        )

        // Painel translúcido sobre o backdrop.
        Column(
            Modifier
                .fillMaxSize()
                .padding(10.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(Color(0xBE151212))
                .padding(15.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Bloco superior — pôster (170dp) + meta à direita.
            androidx.compose.foundation.layout.Row(
                Modifier.weight(1f),
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The poster column has a fixed width of 170dp and takes the full height of the
                // weighted row. Its dark translucent backing shows behind the poster, which is
                // drawn at 0.6 alpha.
                Box(
                    Modifier
                        .width(170.dp)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color(0x66000000)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    PosterImage(state.poster, Modifier.fillMaxSize(), alpha = 0.6f)
                }
                // weight(1f) gives the metadata column all the row width left after the 170dp
                // poster.
                Column(
                    Modifier.weight(1f).padding(start = 20.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    QText(state.title, fontSize = 20.sp, weight = FontWeight.Bold, maxLines = 2)
                    androidx.compose.foundation.layout.Row(
                        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Each item appears only when its field is non-null, so with both rating
                        // and duration null this row is empty. The bullet prefix on duration still
                        // shows when the rating is missing.
                        state.rating?.let {
                            Image(painterResource(R.drawable.start_icon), null, Modifier.size(14.dp))
                            QText(it, color = Color(0xFFFFC107), fontSize = 12.sp, weight = FontWeight.Bold)
                        }
                        state.duration?.let {
                            QText("•  $it", color = Color(0xFFDDDDDD), fontSize = 12.sp)
                        }
                    }
                    // A null field drops its line entirely, so the lines below move up instead of
                    // leaving a gap. Only the genre line adds its own 10dp top spacing.
                    state.releaseDate?.let { QText(it, color = Color(0xFF86CDED), fontSize = 14.sp, weight = FontWeight.Bold) }
                    state.genre?.let { QText(it, weight = FontWeight.Bold, fontSize = 14.sp, modifier = Modifier.padding(top = 10.dp)) }
                    state.cast?.let { QText(it, color = Color(0xFFA9D379), fontSize = 13.sp, maxLines = 2) }
                    state.director?.let {
                        QText(it, color = Color(0xFFB3BCED), fontSize = 13.sp, weight = FontWeight.Bold, maxLines = 1)
                    }
                    Spacer(Modifier.height(10.dp))
                    // Sinopse com scroll.
                    Box(
                        Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // While loading, the spinner replaces the plot. Once loading ends, a null
                        // plot renders as empty text.
                        if (state.loading) {
                            CircularProgressIndicator(Modifier.size(28.dp), color = orFocus)
                        } else {
                            QText(state.plot.orEmpty(), color = Color(0xFFEEEEEE), fontSize = 15.sp, lineHeight = 20.sp)
                        }
                    }
                }
            }
            // Rodapé — Trailer | Reproduzir.
            androidx.compose.foundation.layout.Row(
                Modifier.fillMaxWidth().padding(top = 15.dp),
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(30.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The button exists only for a non-null, non-blank trailer. Without it, Reproduzir
                // is the only weighted child and spans the whole row. The elvis fallback runs only
                // when youtubeId returns null, because let returns the non-null Unit from
                // onTrailerId.
                state.trailer?.takeIf { it.isNotBlank() }?.let { url ->
                    OrButton("Trailer", { youtubeId(url)?.let { onTrailerId(it) } ?: openTrailer(context, url) }, modifier = Modifier.weight(1f), height = 45.dp)
                }
                // Hands onPlay the whole UI state, read when the button is clicked, not just an
                // id.
                OrButton("Reproduzir", onClick = { onPlay(state) }, modifier = Modifier.weight(1f), height = 45.dp)
            }
        }
    }
}

fun openTrailer(context: Context, trailer: String) {
    val id = trailer.substringAfter("v=", trailer).substringBefore("&")
    // The vnd.youtube scheme is opened by the YouTube app when one is installed. The web intent
    // builds the watch URL from the same id.
    val app = Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:$id"))
    val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=$id"))
    // Tenta o app do YouTube e, se não houver, o navegador.
    try {
        // startActivity throws when no activity handles the intent, which sends control to the
        // browser fallback.
        context.startActivity(app)
    } catch (_: Exception) {
        // runCatching swallows a second failure, so a device with no handler for either intent
        // simply does nothing.
        runCatching { context.startActivity(web) }
    }
}
