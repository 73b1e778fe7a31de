/*
 * Shows a screen of player settings that are stored per engine, with choices for initial buffer,
 * zoom mode, subtitles and volume. On first composition the four values are read from Prefs into
 * local Compose state, and each RadioItem click changes only that state. Nothing is written to
 * Prefs until ATUALIZAR saves all four values and calls onBack. REPOR resets the stored settings
 * and reloads them into state. FECHAR leaves without saving.
 */
package com.lanmelia.client.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanmelia.client.data.local.Prefs
import com.lanmelia.client.ui.common.Bg2
import com.lanmelia.client.ui.common.QText
import com.lanmelia.client.ui.common.tvFocus
import com.lanmelia.client.ui.theme.OrHeader
import com.lanmelia.client.ui.theme.orLiteGray

/**
 * Cyan colours two of the section headings and also the ring around a selected RadioItem.
 */
private val Cyan = androidx.compose.ui.graphics.Color(0xFF9FE7EE)
private val Yellow = androidx.compose.ui.graphics.Color(0xFFF1DFA3)

@Composable
fun PlayerSettingsScreen(engine: String, onBack: () -> Unit) {
    val context = LocalContext.current
    // remember has no key, so these values are read from Prefs only on first composition, and
    // later recompositions keep whatever the user has picked.
    var buffer by remember { mutableIntStateOf(Prefs.playerBuffer(context, engine)) }
    // zoom may be null, as the elvis fallback on save shows; a null value, or a value that matches
    // none of the five keys, leaves every zoom item unselected.
    var zoom by remember { mutableStateOf(Prefs.playerZoom(context, engine)) }
    var subtitles by remember { mutableStateOf(Prefs.playerSubtitles(context, engine)) }
    var volume by remember { mutableIntStateOf(Prefs.playerVolume(context, engine)) }

    Box(modifier = Modifier.fillMaxSize().background(androidx.compose.ui.graphics.Color.Black)) {
        Bg2()

        Column(modifier = Modifier.fillMaxSize()) {
            // Title bar
            Box(modifier = Modifier.fillMaxWidth().height(56.dp).background(OrHeader)) {
                QText("DEFINIÇÕES DO LEITOR", color = orLiteGray, fontSize = 20.sp, fontWeight = FontWeight.Light, modifier = Modifier.align(Alignment.CenterStart).padding(start = 20.dp))
            }

            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 30.dp, vertical = 8.dp)) {
                // Buffer
                QText("Memória intermédia inicial:", color = Cyan, fontSize = 20.sp)
                Row(modifier = Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(35.dp), verticalAlignment = Alignment.Top) {
                    // Zero is labelled "Painel" rather than in seconds; for example, a stored
                    // buffer of 20 selects the item "20 Sec".
                    listOf(0, 10, 20, 30, 40, 50).forEach { sec ->
                        val name = if (sec == 0) "Painel" else "$sec Sec"
                        RadioItem(name, buffer == sec, Yellow) { buffer = sec }
                    }
                }
                Spacer(modifier = Modifier.height(14.dp))
                QText("Definições de zoom:", color = Yellow, fontSize = 20.sp)
                Row(modifier = Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(35.dp), verticalAlignment = Alignment.Top) {
                    // Each pair maps the stored key to its label, and selection compares zoom
                    // against the key, not the label.
                    listOf("best_fit" to "Ajuste automático", "fixed_height" to "Altura fixa", "fixed_width" to "Largura fixa", "fill" to "Preencher", "zoom" to "Zoom")
                        .forEach { (v, l) -> RadioItem(l, zoom == v, Yellow) { zoom = v } }
                }
                Spacer(modifier = Modifier.height(14.dp))
                QText("Legendas:", color = Cyan, fontSize = 20.sp)
                Row(modifier = Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(35.dp), verticalAlignment = Alignment.Top) {
                    // Both items are bound to one Boolean, so exactly one of the two is selected
                    // at any time.
                    RadioItem("Si", subtitles, Yellow) { subtitles = true }
                    RadioItem("No", !subtitles, Yellow) { subtitles = false }
                }
                Spacer(modifier = Modifier.height(14.dp))
                QText("Volume:", color = Yellow, fontSize = 20.sp)
                Row(modifier = Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(35.dp), verticalAlignment = Alignment.Top) {
                    // Only these five levels can be picked; a stored volume such as 75 leaves
                    // every volume item unselected until the user chooses one.
                    listOf(60, 70, 80, 90, 100).forEach { v -> RadioItem("$v%", volume == v, Yellow) { volume = v } }
                }
            }
        }

        // Bottom buttons (sticky)
        Row(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(horizontal = 25.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalAlignment = Alignment.Top
        ) {
            // onBack is called without writing anything, so any edits held in local state are
            // dropped.
            BottomBtn("FECHAR", androidx.compose.ui.graphics.Color(0xFF8E1537), Modifier.weight(1f), onBack)
            BottomBtn("REPOR", androidx.compose.ui.graphics.Color(0xFF0B6B72), Modifier.weight(1f)) {
                // The reset must run before the reads below, so that the state picks up the reset
                // values rather than the old stored ones.
                Prefs.resetPlayerSettings(context, engine)
                buffer = Prefs.playerBuffer(context, engine); zoom = Prefs.playerZoom(context, engine)
                subtitles = Prefs.playerSubtitles(context, engine); volume = Prefs.playerVolume(context, engine)
            }
            BottomBtn("ATUALIZAR", androidx.compose.ui.graphics.Color(0xFF5F9E1B), Modifier.weight(1f)) {
                // All four values are written before onBack runs, and a null zoom is saved as
                // "fill".
                Prefs.setPlayerBuffer(context, engine, buffer); Prefs.setPlayerZoom(context, engine, zoom ?: "fill")
                Prefs.setPlayerSubtitles(context, engine, subtitles); Prefs.setPlayerVolume(context, engine, volume)
                onBack()
            }
        }
    }
}

@Composable
private fun RadioItem(label: String, selected: Boolean, color: androidx.compose.ui.graphics.Color, onClick: () -> Unit) {
    // The whole row, both the circle and the label, acts as a single click target that runs
    // onClick.
    Row(modifier = Modifier.tvFocus(RoundedCornerShape(10.dp), 1f).clickable(onClick = onClick), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // The ring border is Cyan when selected and light gray otherwise; clip keeps the box
        // circular.
        Box(
            modifier = Modifier.size(26.dp).clip(CircleShape).border(2.dp, if (selected) Cyan else androidx.compose.ui.graphics.Color(0xFFCFCFCF), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The inner 12dp dot is drawn only for the selected item, inside the 26dp ring.
            if (selected) Box(modifier = Modifier.size(12.dp).clip(CircleShape).background(androidx.compose.ui.graphics.Color(0xFF37B6C4)))
        }
        // The two leading spaces put a gap between the circle and the label text.
        QText("  $label", color = color, fontSize = 19.sp)
    }
}

@Composable
private fun BottomBtn(label: String, color: androidx.compose.ui.graphics.Color, modifier: Modifier, onClick: () -> Unit) {
    // The caller's modifier is applied first so that its weight(1f) takes effect, and the three
    // buttons share the row width equally. Clip comes before background so the fill follows the
    // 28dp rounded shape.
    Box(modifier = modifier.height(56.dp).tvFocus(RoundedCornerShape(28.dp), 1.03f).clip(RoundedCornerShape(28.dp)).background(color).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        QText(label, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}
