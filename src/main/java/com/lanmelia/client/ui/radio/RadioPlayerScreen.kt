/*
 * Plays an audio stream from a URL through a player controller that is created once and kept
 * across recompositions, and shows its cover, name and current state. Playback starts when the
 * screen enters composition, and the controller is released when the screen leaves it. The status
 * line and both buttons read the controller's error, reconnecting, buffering and playing flags on
 * every recomposition. The play button gets focus once at start.
 */
package com.lanmelia.client.ui.radio

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lanmelia.client.R
import com.lanmelia.client.ui.common.Bg2
import com.lanmelia.client.ui.common.OrButton
import com.lanmelia.client.ui.common.QText
import com.lanmelia.client.ui.player.BackgroundGuard
import com.lanmelia.client.ui.player.PlayerController
import com.lanmelia.client.ui.theme.orFocus

/**
 * Leitor dedicado de rádio: capa do canal em destaque, nome grande e
 * linha de estado.
 *
 * O motor é o mesmo que reproduz vídeo ([PlayerController]) — só o ecrã
 * é diferente: áudio puro, sem barra de progresso.
 *
 * Ao sair do ecrã a transmissão é libertada (`release`).
 */
@Composable
fun RadioPlayerScreen(
    url: String,
    name: String,
    imageUrl: String?,
    onBack: () -> Unit
) {
    val ctx = LocalContext.current
    // The remember keeps a single controller for the life of this composition; without it, each
    // recomposition would build a new player.
    val controller = remember { PlayerController.create(ctx, "VLC", true) }

    BackgroundGuard(controller, enabled = true)

    val focus = remember { FocusRequester() }

    // Because the key is Unit, play runs only once, on entry. If url changes while the screen is
    // shown, the stream is not restarted. onDispose then releases the controller when the screen
    // leaves composition.
    DisposableEffect(Unit) {
        controller.play(url)
        onDispose { controller.release() }
    }
    // Any exception from requestFocus is swallowed, so a failed request leaves the screen without
    // initial focus instead of crashing it.
    LaunchedEffect(Unit) {
        runCatching { focus.requestFocus() }
    }
    // Back only calls onBack. The stream is freed by the onDispose above once the caller removes
    // this screen.
    BackHandler(onBack = onBack)

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.TopStart
    ) {
        Bg2()

        // Surface mínima (1×1 dp, invisível) para o motor do leitor.
        controller.Surface(Modifier.size(1.dp))

        // Viewport central
        Column(
            Modifier.align(Alignment.Center),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A null or blank imageUrl becomes a null model, so the logo is shown in place of a
            // cover.
            AsyncImage(
                model = imageUrl?.takeIf { it.isNotBlank() },
                contentDescription = null,
                modifier = Modifier.size(180.dp),
                placeholder = painterResource(R.drawable.logo),
                error = painterResource(R.drawable.logo),
                contentScale = ContentScale.Fit
            )
            Spacer(Modifier.height(18.dp))
            QText(text = name, fontSize = 26.sp, color = Color.White,
                textAlign = TextAlign.Center, maxLines = 2)

            Spacer(Modifier.height(8.dp))
            // The first true branch wins, so the order sets the priority. For example, with
            // buffering and playing both true, the spinner is shown and "Em reprodução" is not. An
            // error hides every other state.
            when {
                controller.error != null -> QText(
                    "Não foi possível reproduzir",
                    fontSize = 15.sp, color = Color(0xFFFF8A80)
                )
                controller.reconnecting -> QText(
                    "A voltar a ligar…",
                    fontSize = 15.sp, color = Color(0xFFD0DBE8)
                )
                controller.buffering -> {
                    CircularProgressIndicator(modifier = Modifier.size(26.dp), color = orFocus)
                }
                controller.playing -> QText(
                    "Em reprodução",
                    fontSize = 15.sp, color = Color(0xFFD0DBE8)
                )
                else -> QText(
                    "Em pausa",
                    fontSize = 15.sp, color = Color(0xFFD0DBE8)
                )
            }

            Spacer(Modifier.height(26.dp))
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // The lambda is rebuilt only when the controller or url changes. It reads the
                // controller's flags at click time, not at composition time.
                OrButton(
                    text = "REPRODUZIR",
                    onClick = remember(controller, url) {
                        {
                            // Se a transmissão com erro, re-tentar = manualRetry.
                            // Caso contrário (parado/pausado) = reproduzir o url.
                            if (controller.error != null) controller.manualRetry()
                            else if (controller.playing.not() && !controller.buffering) {
                                // This is reached only when there is no error and the stream is
                                // neither playing nor buffering. Pressing the button while
                                // buffering therefore does not restart the stream.
                                controller.play(url)
                            }
                        }
                    },
                    modifier = Modifier.width(150.dp).focusRequester(focus),
                    height = 48.dp,
                    fontSize = 18.sp
                )
                // Stop does not release the controller, so a later press of the play button can
                // reuse it. The release happens only on dispose.
                OrButton(
                    text = "STOP",
                    onClick = remember(controller) {
                        { controller.stop() }
                    },
                    modifier = Modifier.width(150.dp),
                    height = 48.dp,
                    fontSize = 18.sp
                )
            }
        }
    }
}
