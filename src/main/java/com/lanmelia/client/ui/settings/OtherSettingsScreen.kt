/*
 * Builds a scrollable settings screen of toggle rows and action rows under a fixed header. Each
 * toggle's Compose state is seeded once from Prefs, and every tap updates both that state and the
 * stored pref so the row redraws at once. A single nullable title/body pair, help, drives one
 * InfoDialog: any row can open it by assigning the pair, and dismissing it sets the pair back to
 * null. ToggleRow only maps a Boolean to an ON/OFF label and colour, then delegates drawing and
 * clicks to SettingRow.
 */
package com.lanmelia.client.ui.settings

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanmelia.client.R
import com.lanmelia.client.Services
import com.lanmelia.client.data.local.Prefs
import com.lanmelia.client.ui.common.Bg2
import com.lanmelia.client.ui.common.QText
import com.lanmelia.client.ui.common.tvFocus
import com.lanmelia.client.ui.theme.OrHeader
import com.lanmelia.client.ui.theme.orLiteGray

private val OnColor = Color(0xFFAEEA00)
private val OffColor = Color(0xFFFF1744)

@Composable
fun OtherSettingsScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // These values are read from Prefs only on first composition; later changes made elsewhere are
    // not picked up while this screen stays composed.
    var autoSleep by remember { mutableStateOf(Prefs.autoSleep(ctx)) }
    var mediaCtrl by remember { mutableStateOf(Prefs.liveMediaControl(ctx)) }
    var notchDsp by remember { mutableStateOf(Prefs.notchDisplay(ctx)) }
    var autoStart by remember { mutableStateOf(Prefs.autoStart(ctx)) }
    var is12h by remember { mutableStateOf(Prefs.timeFormat12(ctx)) }
    var loadLast by remember { mutableStateOf(Prefs.loadLastChannel(ctx)) }
    var help by remember { mutableStateOf<Pair<String, String>?>(null) }

    // The dialog stays in composition only while help is non-null, and its dismiss callback clears
    // help to remove it.
    if (help != null) InfoDialog(help!!.first, help!!.second) { help = null }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        Bg2()
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.fillMaxWidth().height(56.dp).background(OrHeader)) {
                QText("OUTRAS DEFINIÇÕES", Modifier.align(Alignment.Center), orLiteGray, 18.sp, FontWeight.Light)
            }
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                ToggleRow(stringResource(R.string.auto_sleep), autoSleep) { autoSleep = it; Prefs.setAutoSleep(ctx, it) }
                ToggleRow(stringResource(R.string.livetv_mediacontrol), mediaCtrl) { mediaCtrl = it; Prefs.setLiveMediaControl(ctx, it) }
                ToggleRow(stringResource(R.string.notch_display), notchDsp) { notchDsp = it; Prefs.setNotchDisplay(ctx, it) }
                ToggleRow(stringResource(R.string.auto_start), autoStart) {
                    autoStart = it; Prefs.setAutoStart(ctx, it)
                    // The pref is saved as enabled before this check, so it stays on even if
                    // overlay permission is never granted. The prompt appears only when switching
                    // on and the permission is missing.
                    if (it && !Settings.canDrawOverlays(ctx)) {
                        // startActivity can throw if the device has no screen for this intent, so
                        // opened records whether the permission screen actually launched and
                        // selects which help text is shown.
                        val opened = runCatching {
                            // FLAG_ACTIVITY_NEW_TASK lets the launch work even when ctx is not an
                            // Activity context.
                            ctx.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + ctx.packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }.isSuccess
                        help = "Arranque automático" to if (opened) "Para abrir automaticamente ao ligar o dispositivo, a aplicação precisa de permissão para aparecer sobre as outras aplicações.\nAtiva a permissão no ecrã que abriu e depois volta atrás."
                        else "Para abrir automaticamente, é necessária permissão para aparecer sobre outras aplicações.\nVai a Definições > Aplicações > Gerir aplicações instaladas, seleciona esta aplicação e ativa a permissão."
                    }
                }
                // Service Status – MQTT/portal/maintenance snapshot
                SettingRow(stringResource(R.string.service_status), onClick = {
                    val cfg = Services.config
                    val mqtt = if (cfg?.mqttUrl != null) "configurato" else "-"
                    val portal = Services.config?.portalName ?: "-"
                    val maint = if (Services.config?.maintenance == true) "ACTIVE" else "INACTIVE"
                    help = "Estado" to "MQTT: $mqtt\nPainel: $portal\nManutenção: $maint"
                })
                // The state is flipped first so the pref receives the new value; for example, 24
                // Hr becomes 12 Hr and true is stored.
                SettingRow(stringResource(R.string.time_format), if (is12h) "12 Hr" else "24 Hr", OnColor, onClick = {
                    is12h = !is12h; Prefs.setTimeFormat12(ctx, is12h)
                })
                ToggleRow(stringResource(R.string.load_last_channel), loadLast) { loadLast = it; Prefs.setLoadLastChannel(ctx, it) }
                // Sets media volume to 90% of maximum using integer division; for example, a
                // maximum of 15 gives 15 * 9 / 10 = 13. Flags 0 changes the level without
                // requesting the system volume UI.
                SettingRow(stringResource(R.string.reset_volume), onClick = {
                    val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 9 / 10, 0)
                })
                SettingRow("Licenças de código aberto", onClick = {
                    help = "Licenças de código aberto" to "ExoPlayer (Media3), libVLC, OkHttp/Retrofit, Coil, Eclipse Paho MQTT, ics-openvpn."
                })
            }
        }
    }
}

@Composable
private fun ToggleRow(title: String, checked: Boolean, onChecked: (Boolean) -> Unit) {
    // The click hands back the inverse of the current value; for example, a row showing a green ON
    // calls onChecked(false), and the caller's state update redraws it as a red OFF.
    SettingRow(title, if (checked) "ON" else "OFF", if (checked) OnColor else OffColor, onClick = { onChecked(!checked) })
}

@Composable
private fun SettingRow(title: String, value: String? = null, valueColor: Color = OnColor, onClick: () -> Unit) {
    // tvFocus and clickable are placed before padding, so they apply to the full padded bounds of
    // the row rather than only its text area.
    Row(
        modifier = Modifier.fillMaxWidth().tvFocus(RoundedCornerShape(10.dp), 1f).clickable(onClick = onClick).padding(horizontal = 25.dp, vertical = 22.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the title take all remaining width, which pushes the optional value text
        // to the right edge.
        QText(title, Modifier.weight(1f), fontSize = 19.sp)
        if (value != null) QText(value, color = valueColor, fontSize = 19.sp, fontWeight = FontWeight.Bold)
    }
    // A faint translucent white divider is drawn under every row, including the last one.
    Box(Modifier.fillMaxWidth().height(0.5.dp).background(Color(0x33FFFFFF)))
}
