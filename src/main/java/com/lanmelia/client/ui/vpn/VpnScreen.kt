/*
 * Renders a VPN control screen for phones and TV remotes, fed by a view model's `state` and
 * `pending` flows and by the OpenVPN engine's global `VpnStatus` listeners, which update local
 * tunnel-level and byte-count state. The user picks a server in a full-screen overlay list. LIGAR
 * saves the server id and calls `vm.connect`. Any profile later emitted through `pending` is
 * started here, after a system VPN permission request when one is needed. Focus moves between the
 * location selector and the selected list row so D-pad navigation lands sensibly. Private helpers
 * format byte counts, map connection levels to Portuguese labels and build country-based server
 * labels.
 */
package com.lanmelia.client.ui.vpn

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanmelia.client.R
import com.lanmelia.client.Services
import com.lanmelia.client.data.local.Prefs
import com.lanmelia.client.data.panel.OpenVpnEngine
import com.lanmelia.client.data.panel.OpenVpnStatus
import com.lanmelia.client.data.panel.OvpnServer
import com.lanmelia.client.ui.common.IconBtn
import com.lanmelia.client.ui.common.QText
import com.lanmelia.client.ui.common.tvFocus
import com.lanmelia.client.ui.theme.OrSkyBlue
import de.blinkt.openvpn.VpnProfile
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.VpnStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Picks the largest 1024-based unit the value reaches. For example, 1,572,864 is at least 1 shl 20
 * but below 1 shl 30, so it gives 1572864 / 1048576 = "1.50 MB". Values under 1024, including
 * negatives, print as raw bytes, such as "1023 B". `format` uses the default locale, so the
 * decimal separator follows the device.
 */
private fun fmtBytes(b: Long): String = when {
    b >= 1L shl 30 -> "%.2f GB".format(b / (1L shl 30).toDouble())
    b >= 1L shl 20 -> "%.2f MB".format(b / (1L shl 20).toDouble())
    b >= 1L shl 10 -> "%.1f KB".format(b / (1L shl 10).toDouble())
    else -> "$b B"
}

/**
 * Null and any level not listed here fall through to "DESLIGADO".
 */
private fun statusLabel(level: ConnectionStatus?): String = when (level) {
    ConnectionStatus.LEVEL_CONNECTED -> "LIGADO"
    // These three levels are the same set the screen's `connecting` flag tests, so the "A LIGAR…"
    // label and the orange status colour always appear together.
    ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED,
    ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    ConnectionStatus.LEVEL_START -> "A LIGAR…"
    ConnectionStatus.LEVEL_AUTH_FAILED -> "AUTENTICAÇÃO FALHOU"
    ConnectionStatus.LEVEL_NONETWORK -> "SEM REDE"
    ConnectionStatus.LEVEL_VPNPAUSED -> "EM PAUSA"
    else -> "DESLIGADO"
}

/**
 * `onBack` is called by the header arrow and by CANCELAR when no connection attempt is in
 * progress.
 */
@Composable
fun VpnScreen(vm: VpnViewModel, onBack: () -> Unit) {
    // `state` supplies the server list, the loading flag and optional error and status texts. It
    // is collected only while the lifecycle is at least STARTED.
    val state by vm.state.collectAsStateWithLifecycle()
    // Holds a profile the view model wants started; it is handled by the LaunchedEffect keyed on
    // `pending` below.
    val pending by vm.pending.collectAsStateWithLifecycle()
    val ctx = LocalContext.current

    // live tunnel status + traffic counters from the engine's global VpnStatus
    var tunnel by remember { mutableStateOf<ConnectionStatus?>(null) }
    // Traffic totals as last reported by the byte-count listener. They start at 0 each time the
    // screen enters composition, so "0 B" shows until the engine reports.
    var rxBytes by remember { mutableLongStateOf(0L) }
    var txBytes by remember { mutableLongStateOf(0L) }
    // "…" acts as a sentinel for a lookup in progress; the IP line renders it as "—".
    var publicIp by remember { mutableStateOf("…") }
    // Compared with `==` against list rows to mark and focus the chosen server, and used as the
    // target of LIGAR.
    var selected by remember { mutableStateOf<OvpnServer?>(null) }
    // Drives the overlay, the BackHandler and the `canFocus` switch on the main column at the same
    // time.
    var listOpen by remember { mutableStateOf(false) }
    // Auto-connect preference, toggled from the switch row below.
    var auto by remember { mutableStateOf(Prefs.autoConnectVpn(ctx)) }
    // Attached to the location row. It is the initial focus target and receives focus again
    // whenever the list closes.
    val selectorFocus = remember { FocusRequester() }
    // Attached only to the row equal to `selected`. Requests on it are wrapped in runCatching
    // because no row may carry it.
    val rowFocus = remember { FocusRequester() }
    val listState = rememberLazyListState()

    // Enabled only while the list is open, so back closes the overlay instead of leaving the
    // screen.
    BackHandler(listOpen) { listOpen = false }

    // Keyed on Unit, so both listeners are registered once per entry into composition. onDispose
    // removes them so the global VpnStatus keeps no references to this screen's state.
    DisposableEffect(Unit) {
        val sl = object : VpnStatus.StateListener {
            override fun updateState(
                st: String?, logmessage: String?, localizedResId: Int, level: ConnectionStatus?, intent: Intent?,
            ) {
                // Only the level is kept; the message, resource id and intent are ignored.
                tunnel = level
            }

            override fun setConnectedVPN(uuid: String?) {}
        }
        // Incoming bytes feed DOWNLOAD and outgoing bytes feed UPLOAD. The last two arguments are
        // ignored.
        val bl = VpnStatus.ByteCountListener { inB, outB, _, _ ->
            rxBytes = inB
            txBytes = outB
        }
        VpnStatus.addStateListener(sl)
        VpnStatus.addByteCountListener(bl)
        onDispose { VpnStatus.removeStateListener(sl); VpnStatus.removeByteCountListener(bl) }
    }

    // IP re-checked whenever the connected flag changes.
    val connected = tunnel == ConnectionStatus.LEVEL_CONNECTED
    // Keyed on `connected`, so the IP is fetched on entry and again on every switch into or out of
    // the connected level. A key change during a fetch cancels that run.
    LaunchedEffect(connected) {
        // Reset first so the UI shows "—" while the new lookup runs.
        publicIp = "…"
        // The network call runs on the IO dispatcher. The result is assigned back on the effect's
        // own context.
        publicIp = withContext(Dispatchers.IO) { fetchIp() }
    }

    // default the selection to the first server once the catalogue loads
    LaunchedEffect(state.servers) { if (selected == null) selected = state.servers.firstOrNull() }

    // ----- focus / TV navigation -----
    // While the list is open the main area can't take focus (canFocus below).
    LaunchedEffect(Unit) { runCatching { selectorFocus.requestFocus() } }

    // When the list opens, scroll to and focus the selected server; when it closes, focus returns to the selector.
    LaunchedEffect(listOpen) {
        // Keyed on `listOpen`, so it runs on the initial composition too, which is why the else
        // branch also covers first entry.
        if (listOpen) {
            // `indexOf` returns -1 when nothing is selected or the selection is not in the list;
            // coercing to 0 scrolls to the top instead.
            val idx = state.servers.indexOf(selected).coerceAtLeast(0)
            runCatching { listState.scrollToItem(idx) }
            // wait one frame so the row is laid out before requesting focus
            withFrameNanos { }
            // Fails silently when no composed row carries `rowFocus`, for example with nothing
            // selected.
            runCatching { rowFocus.requestFocus() }
        } else runCatching { selectorFocus.requestFocus() }
    }

    // profile waiting for the user's VPN permission
    var awaitingPermission by remember { mutableStateOf<VpnProfile?>(null) }
    // Its callback pairs the system dialog's result with the profile parked in
    // `awaitingPermission`.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val profile = awaitingPermission
        // Cleared before acting, so a later result cannot start the same profile twice.
        awaitingPermission = null
        // A cancelled dialog, or a callback with no parked profile, both end in the "refused"
        // status message.
        if (result.resultCode == Activity.RESULT_OK && profile != null) {
            OpenVpnEngine.start(ctx, profile)
            vm.setStatus("A iniciar a ligação VPN…")
        } else {
            vm.setStatus("Permissão para usar a VPN recusada.")
        }
    }

    // a pending profile from the view model is started here, asking for VPN permission first if needed
    LaunchedEffect(pending) {
        // The effect reruns on every change of `pending`; a null value returns at once.
        val profile = pending ?: return@LaunchedEffect
        // Consumed before any start attempt, so the profile is handed off only once from here.
        vm.consumePending()
        // A non-null intent means the start must wait for the launcher callback. A null intent
        // starts the engine immediately.
        val intent = OpenVpnEngine.permissionIntent(ctx)
        if (intent != null) {
            awaitingPermission = profile
            permissionLauncher.launch(intent)
        } else {
            OpenVpnEngine.start(ctx, profile)
            vm.setStatus("A iniciar a ligação VPN…")
        }
    }

    // Remembered per selection, so the resource lookup runs only when `selected` changes. Country
    // "DE" looks up "flag_de"; an id of 0 (no such drawable) becomes null, and the generic vpn
    // icon is shown instead.
    val flagRes = remember(selected) {
        selected?.country?.lowercase()?.let { cc ->
            ctx.resources.getIdentifier("flag_$cc", "drawable", ctx.packageName).takeIf { it != 0 }
        }
    }

    val accent = Color(0xFF35C7D6)
    val cardBg = Color(0xFF0F1A2E) // card surface
    val cardBorder = Color(0x22FFFFFF)
    val muted = Color(0xFF9FB3C8) // secondary label text ("O TEU IP", stat labels)
    val green = Color(0xFF2EC27E)
    val red = Color(0xFFEB5757)
    // VpnButton compares its container with this exact value to choose a white focus ring, so
    // changing one without the other changes the ring colour.
    val orange = Color(0xFFFF8A00)

    val connecting = tunnel == ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED ||
        tunnel == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET ||
        tunnel == ConnectionStatus.LEVEL_START
    // Every level that is neither connected nor connecting is red, including null, paused, auth
    // failed and no network.
    val statusColor = if (connected) green else if (connecting) orange else red

    Box(modifier = Modifier.fillMaxSize().background(Color(0xFF060B18))) {
        // While the overlay is open nothing underneath can take focus, so the D-pad stays inside
        // the list.
        Column(Modifier.fillMaxSize().focusProperties { canFocus = !listOpen }) {
            // ── TOP HEADER — back arrow · "VPN" title · logo on the right ──
            Row(
                modifier = Modifier.fillMaxWidth().height(68.dp).padding(horizontal = 36.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Image(
                    painterResource(R.drawable.left_arrow), null,
                    Modifier.size(34.dp).tvFocus(CircleShape, 1.15f).clickable(onClick = onBack),
                )
                QText("   VPN", size = 24.sp, weight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                Image(painterResource(R.drawable.logo), null, Modifier.size(56.dp), contentScale = ContentScale.Fit)
            }

            Row(
                Modifier.fillMaxSize().padding(start = 36.dp, top = 8.dp, end = 36.dp, bottom = 28.dp),
                horizontalArrangement = Arrangement.spacedBy(24.dp),
            ) {
                // LEFT — tunnel status, IP and traffic counters
                Column(
                    Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(18.dp))
                        .background(cardBg)
                        .border(1.dp, cardBorder, RoundedCornerShape(18.dp))
                        .padding(26.dp),
                    verticalArrangement = Arrangement.Center,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(14.dp).clip(CircleShape).background(statusColor))
                        QText("  ${statusLabel(tunnel)}", color = statusColor, size = 26.sp, weight = FontWeight.Bold)
                    }
                    Spacer(Modifier.height(18.dp))
                    QText("O TEU IP", color = muted, size = 13.sp, weight = FontWeight.Bold)
                    // The sentinel shows as a dash; any other value, including a failed lookup's
                    // text, is shown as returned.
                    QText(if (publicIp == "…") "—" else publicIp, size = 28.sp, weight = FontWeight.SemiBold)
                    Spacer(Modifier.height(26.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        // Upload is the outgoing count and download the incoming count; each pill
                        // takes half the row width.
                        VpnStat("UPLOAD", fmtBytes(txBytes), Modifier.weight(1f))
                        VpnStat("DOWNLOAD", fmtBytes(rxBytes), Modifier.weight(1f))
                    }
                    // The error is drawn above the status; either may be absent.
                    state.error?.let { QText(it, modifier = Modifier.padding(top = 14.dp), color = Color(0xFFFF7A7A), size = 14.sp) }
                    state.status?.let { QText(it, modifier = Modifier.padding(top = 10.dp), color = muted, size = 14.sp) }
                }

                // RIGHT — location selector, action buttons and auto-connect switch
                Column(
                    Modifier.weight(1f).fillMaxHeight(),
                    verticalArrangement = Arrangement.Center,
                ) {
                    QText("LOCALIZAÇÃO", color = muted, size = 13.sp, weight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    // The whole card is one focus target; clicking it opens the list.
                    Row(
                        Modifier.fillMaxWidth()
                            .focusRequester(selectorFocus)
                            .tvFocus(RoundedCornerShape(16.dp), 1.02f)
                            .clip(RoundedCornerShape(16.dp))
                            .background(cardBg)
                            .border(1.dp, cardBorder, RoundedCornerShape(16.dp))
                            .clickable { listOpen = true }
                            .padding(horizontal = 18.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // selected country flag (drawable flag_cc); fallback to the generic vpn icon
                        Image(
                            painterResource(flagRes ?: R.drawable.cat_vpn), null,
                            Modifier.size(48.dp), contentScale = ContentScale.Fit,
                        )
                        Column(Modifier.weight(1f).padding(start = 16.dp)) {
                            // The label comes from the country's display name, falling back to the
                            // raw code. With nothing selected it reads "A carregar…" while loading
                            // and "Escolher localização" afterwards.
                            val label = selected?.let { s -> countryName(s.country).ifBlank { s.country ?: "" } }
                                ?: if (state.loading) "A carregar…" else "Escolher localização"
                            QText(label, size = 22.sp, weight = FontWeight.Bold, maxLines = 1)
                            selected?.state?.takeIf { it.isNotBlank() }?.let {
                                QText(it, color = muted, size = 15.sp, maxLines = 1)
                            }
                        }
                        QText("▾", color = muted, size = 22.sp)
                    }
                    Spacer(Modifier.height(18.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                        // While connecting, CANCELAR aborts the attempt. In any other state it
                        // leaves the screen, and an established tunnel is not torn down.
                        VpnButton("CANCELAR", Modifier.weight(1f), outlined = true, onClick = {
                            if (connecting) {
                                OpenVpnStatus.disconnect(ctx)
                                vm.setStatus("Ligação cancelada")
                            } else {
                                onBack()
                            }
                        })
                        // DESLIGAR appears only at the connected level. Every other level,
                        // including connecting, shows LIGAR.
                        if (connected) {
                            VpnButton("DESLIGAR", Modifier.weight(1f), container = red, onClick = {
                                OpenVpnStatus.disconnect(ctx)
                                vm.setStatus("A desligar…")
                            })
                        } else {
                            // Disabled until a server is selected; the disabled button draws its
                            // orange at 35% alpha and ignores clicks.
                            VpnButton(
                                "LIGAR", Modifier.weight(1f), container = orange, content = Color(0xFF0A0A0A),
                                enabled = selected != null,
                                onClick = {
                                    selected?.let { server ->
                                        Prefs.setLastVpnId(ctx, server.id)
                                        // The server id is stored before `vm.connect` is called.
                                        vm.connect(server)
                                    }
                                },
                            )
                        }
                    }
                    val config = Services.config
                    // The auto-connect row is shown when no config is loaded yet, or when the
                    // config enables it.
                    if (config == null || config.vpnAutoConnectView) {
                        Spacer(Modifier.height(18.dp))
                        Row(
                            Modifier.fillMaxWidth()
                                .tvFocus(RoundedCornerShape(14.dp), 1.0f)
                                .clip(RoundedCornerShape(14.dp))
                                .background(cardBg)
                                .border(1.dp, cardBorder, RoundedCornerShape(14.dp))
                                .clickable {
                                    // The row's click is the only toggle path because the Switch
                                    // has no `onCheckedChange`. This makes the whole row the
                                    // single focus and click target.
                                    auto = !auto
                                    Prefs.setAutoConnectVpn(ctx, auto)
                                }
                                .padding(horizontal = 18.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            QText("Ligação automática", modifier = Modifier.weight(1f), size = 17.sp, weight = FontWeight.Medium)
                            Switch(checked = auto, onCheckedChange = null, colors = SwitchDefaults.colors(checkedTrackColor = accent))
                        }
                    }
                }
            }
        }

        // ── LOCATION LIST — full-screen list of the panel's servers ──
        if (listOpen) {
            // The same opaque background as the screen fully covers the main content beneath.
            Box(Modifier.fillMaxSize().background(Color(0xFF060B18))) {
                Column(Modifier.fillMaxSize()) {
                    Row(
                        Modifier.fillMaxWidth().height(68.dp).padding(horizontal = 36.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        QText("Escolher localização", size = 24.sp, weight = FontWeight.Bold)
                        Spacer(Modifier.weight(1f))
                        IconBtn(R.drawable.close_icon, 40.dp, { listOpen = false }, Modifier, padding = 5.dp)
                    }
                    // While loading, the spinner box fills the remaining height of this Column,
                    // leaving no room for the list drawn after it.
                    if (state.loading) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(color = accent)
                        }
                    }
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(start = 36.dp, top = 6.dp, end = 36.dp, bottom = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Items have no keys, so rows are identified by position in
                        // `state.servers`.
                        items(state.servers) { s ->
                            val sel = s == selected
                            // The per-row focus flag widens the border to 2 dp and tints it with
                            // the accent colour.
                            var focused by remember { mutableStateOf(false) }
                            // Same flag lookup as `flagRes`, repeated each time a row composes
                            // because it is not remembered.
                            val fRes = s.country?.lowercase()?.let { cc ->
                                ctx.resources.getIdentifier("flag_$cc", "drawable", ctx.packageName).takeIf { it != 0 }
                            }
                            // the selected server's row takes focus when the list opens
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .then(if (sel) Modifier.focusRequester(rowFocus) else Modifier)
                                    .onFocusChanged { focused = it.isFocused }
                                    .clip(RoundedCornerShape(18.dp))
                                    .background(cardBg)
                                    .border(
                                        if (focused) 2.dp else 1.dp,
                                        if (focused || sel) accent else Color(0x33FFFFFF),
                                        RoundedCornerShape(18.dp),
                                    )
                                    .clickable {
                                        // Closing the list triggers the `listOpen` effect, which
                                        // moves focus back to the selector.
                                        selected = s
                                        listOpen = false
                                    }
                                    .padding(14.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Image(painterResource(fRes ?: R.drawable.cat_vpn), null, Modifier.size(34.dp), contentScale = ContentScale.Fit)
                                Column(Modifier.weight(1f).padding(start = 12.dp)) {
                                    QText(serverLabel(s), color = Color.White, size = 19.sp, weight = FontWeight.Bold, maxLines = 1)
                                    s.state?.takeIf { it.isNotBlank() }?.let {
                                        QText(it, color = Color(0xFF8A8AA8), size = 13.sp, maxLines = 1)
                                    }
                                }
                                // The accent badge marks the currently selected server.
                                if (sel) Box(Modifier.size(22.dp).clip(CircleShape).background(accent), contentAlignment = Alignment.Center) {
                                    QText("✕", color = Color.Black, size = 12.sp, weight = FontWeight.Bold)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** One small stat pill (UPLOAD / DOWNLOAD) on the left card. */
@Composable
private fun VpnStat(label: String, value: String, modifier: Modifier) {
    // The caller's modifier comes first in the chain, so a weight applied by the caller sizes the
    // pill before it is clipped and padded.
    Column(
        modifier.clip(RoundedCornerShape(12.dp)).background(Color(0x14FFFFFF))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        QText(label, color = Color(0xFF9FB3C8), size = 12.sp, weight = FontWeight.Bold)
        QText(value, size = 22.sp, weight = FontWeight.SemiBold)
    }
}

/**
 * Centred pill with a dark translucent fill and a thin border, built from the same
 * label-over-value layout as VpnStat.
 */
@Composable
private fun Stat(label: String, value: String, modifier: Modifier) {
    Column(
        modifier.clip(RoundedCornerShape(25.dp)).background(Color(0x99000000))
            .border(0.5.dp, Color(0x6617B4DB), RoundedCornerShape(25.dp)).padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        QText(label, color = OrSkyBlue, size = 14.sp)
        QText(value, size = 20.sp, weight = FontWeight.Bold)
    }
}

/**
 * Outlined buttons ignore `container` and draw a fixed translucent fill with a border. Only filled
 * buttons dim to 35% alpha when disabled, and `enabled` also blocks clicks.
 */
@Composable
private fun VpnButton(
    text: String, modifier: Modifier,
    container: Color = Color.Transparent, content: Color = Color.White,
    outlined: Boolean = false, enabled: Boolean = true, onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(14.dp)
    Box(
        modifier = modifier.height(58.dp)
            // white focus ring on the orange button, accent ring on the others
            .tvFocus(shape, 1.04f, if (container == Color(0xFFFF8A00)) Color.White else Color(0xFF35C7D6))
            .clip(shape)
            .background(if (outlined) Color(0x14FFFFFF) else container.copy(alpha = if (enabled) 1f else 0.35f))
            .then(if (outlined) Modifier.border(1.5.dp, Color(0x55FFFFFF), shape) else Modifier)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { QText(text, color = content, size = 18.sp, weight = FontWeight.Bold) }
}

/** Human country name from an ISO 3166-1 alpha-2 code ("DE" → "Germany"); falls back to the code. */
private fun countryName(code: String?): String {
    // A null code yields an empty string, which callers treat as "no country".
    if (code == null) return ""
    // `setRegion` throws for malformed region codes, and the display name is then "". The name is
    // in the device language, so "DE" reads "Germany" on an English device.
    val n = runCatching { java.util.Locale.Builder().setRegion(code).build().displayCountry }
        .getOrDefault("")
    // A blank display name falls back to the code itself, so a non-null code is never lost.
    return n.takeIf { it.isNotBlank() } ?: code
}

/** "Country - State" label for a server row. */
private fun serverLabel(s: OvpnServer): String {
    // Country "FR" with state "Normandy" gives "France - Normandy" on an English device. A blank
    // or missing state leaves just the country. With neither present, the joined string is blank
    // and becomes "Server".
    val c = countryName(s.country); val st = s.state?.takeIf { it.isNotBlank() }
    return listOfNotNull(c.takeIf { it.isNotBlank() }, st).joinToString(" - ")
        .ifBlank { "Server" }
}

/** The same label as an extension, for the extracted server row. */
@JvmName("serverLabelOf") internal fun OvpnServer.serverLabel(): String = serverLabel(this)

/** The address the VPN screen shows, from ui/vpn/PublicIp.kt. */
private suspend fun fetchIp(): String = fetchPublicIp()
