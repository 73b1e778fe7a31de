/*
 * Renders the boot screen from BootViewModel's state flow and calls onReady once the state reports
 * ready. Until then it shows one of three bodies over a shared background: a maintenance panel, an
 * error with a retry button, or a spinner with per-type catalogue progress read from ContentCache.
 * Both buttons call vm.boot() again, so the same state flow drives every outcome. The maintenance
 * branch returns early, so the footer appears only in the other two.
 */
package com.lanmelia.client.ui.boot

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.lanmelia.client.R
import com.lanmelia.client.data.xtream.ContentCache
import com.lanmelia.client.ui.common.Bg2
import com.lanmelia.client.ui.common.OrButton
import com.lanmelia.client.ui.common.QText
import com.lanmelia.client.ui.home.ContentType
import com.lanmelia.client.ui.theme.orFocus

/** Arranque: espera pelo estado pronto e depois chama onReady. Se o estado indicar
 *  manutenção, mostra o ecrã "Verificar agora". */
@Composable
fun BootScreen(vm: BootViewModel, onReady: () -> Unit) {
    val state by vm.state.collectAsStateWithLifecycle()
    // Keyed on state.ready, so the effect restarts only when that flag changes, not on every
    // recomposition. onReady therefore runs when ready turns true, or at once if it is already
    // true on first composition.
    LaunchedEffect(state.ready) { if (state.ready) onReady() }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        Bg2()
        // Drawn before the maintenance check, so the maintenance panel also sits over this
        // stretched layer.
        Image(painterResource(R.drawable.cat_shadow), null, Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds)
        if (state.maintenance) {
            MaintenanceView(state.maintenanceMessage, onCheck = { vm.boot() })
            // Leaves only the Box content lambda. The centre column and the footer are then never
            // composed while maintenance is set.
            return@Box
        }
        Column(
            Modifier.align(Alignment.Center),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(painterResource(R.drawable.logo), null, Modifier.size(150.dp), contentScale = ContentScale.Fit)
            // A non-null error replaces the spinner and the progress list entirely. The run branch
            // below covers the null case.
            state.error?.let { err ->
                QText(err, Modifier.padding(top = 15.dp), Color(0xFFFF5252), 14.sp, align = TextAlign.Center)
                OrButton("Tentar novamente", { vm.boot() },
                    Modifier.padding(top = 12.dp).width(160.dp), height = 45.dp)
            } ?: run {
                CircularProgressIndicator(Modifier.padding(top = 15.dp).size(36.dp),
                    color = orFocus)
                // Progresso do download do catálogo (só durante a preparação)
                val phases by ContentCache.progress.collectAsStateWithLifecycle()
                // The list shows only while some reported phase is not DONE. An empty map makes
                // any() false, so nothing appears. Once every entry is DONE the list disappears
                // and only the spinner remains.
                if (phases.values.any { it != ContentCache.Phase.DONE }) {
                    QText("A preparar o catálogo…", Modifier.padding(top = 18.dp),
                        Color(0xFFD7E1EC), 16.sp)
                    for ((type, label) in listOf(
                        ContentType.LIVE to "Canais TV",
                        ContentType.VOD to "Filmes",
                        ContentType.SERIES to "Séries TV",
                    )) {
                        // A type missing from the map yields null and falls to the else branch.
                        // For example, {LIVE: DONE, VOD: DOWNLOADING} shows a green "✓ Canais TV",
                        // then "… Filmes · download" and "· Séries TV" in grey.
                        val ph = phases[type]
                        val txt = when (ph) {
                            ContentCache.Phase.DONE -> "✓ $label"
                            ContentCache.Phase.SAVING -> "… $label · a guardar"
                            ContentCache.Phase.DOWNLOADING -> "… $label · download"
                            else -> "· $label"
                        }
                        QText(txt, Modifier.padding(top = 4.dp),
                            if (ph == ContentCache.Phase.DONE) Color(0xFF2EC27E) else Color(0xFF9FB3C8), 14.sp)
                    }
                    QText("O primeiro arranque pode demorar cerca de um minuto.",
                        Modifier.padding(top = 10.dp), Color(0xFF7E93A8), 12.sp)
                }
            }
        }
        // Rodapé (border_color + black_bg + developed-by)
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(80.dp)) {
            // A 5 dp strip, so the inner Box fills the remaining 75 dp of the 80 dp column.
            Image(painterResource(R.drawable.border_color), null,
                Modifier.fillMaxWidth().height(5.dp), contentScale = ContentScale.FillBounds)
            Box(Modifier.fillMaxSize()) {
                Image(painterResource(R.drawable.black_bg), null, Modifier.fillMaxSize(),
                    contentScale = ContentScale.FillBounds)
                Image(painterResource(R.drawable.developed_by), null,
                    Modifier.align(Alignment.Center).size(width = 162.dp, height = 30.dp),
                    contentScale = ContentScale.Fit)
            }
        }
    }
}

/** Ecrã de manutenção: logo + mensagem + "Verificar agora". */
@Composable
private fun MaintenanceView(message: String?, onCheck: () -> Unit) {
    Box(Modifier.fillMaxSize()) {
        Image(painterResource(R.drawable.logo), null,
            Modifier.align(Alignment.TopCenter).padding(top = 20.dp).size(70.dp), contentScale = ContentScale.Fit)
        // Modifier order matters here. The 100 dp horizontal padding comes before clip and
        // background, so it insets the panel itself. The 25 dp padding comes after, so it spaces
        // the content inside the coloured area.
        Column(
            Modifier.align(Alignment.Center).padding(horizontal = 100.dp)
                .clip(RoundedCornerShape(10.dp)).background(Color(0xCC0589B5)).padding(25.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A null, empty or whitespace-only message falls back to the default text.
            QText(message?.takeIf { it.isNotBlank() } ?: "Serviço em manutenção. Tenta mais tarde.",
                fontSize = 25.sp, align = TextAlign.Center, lineHeight = 30.sp)
            // Calls the same onCheck the caller passes, which in BootScreen is vm.boot().
            OrButton("Verificar agora", onCheck,
                Modifier.padding(top = 20.dp).width(200.dp), height = 50.dp)
        }
    }
}
