/*
 * Shows the account details of a session. The screen starts in a loading state; a LaunchedEffect
 * keyed on the session fetches the user info, stores the result or null, and clears loading, so
 * the spinner shows until the fetch returns or fails. Expiry, trial text and app version are
 * derived from that info and the package manager, then each value goes to AccountRow, which shows
 * "—" for null or blank. The username comes from the session and the panel version from AppConfig,
 * so both show even when the fetch fails.
 */
package com.lanmelia.client.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.lanmelia.client.AppConfig
import com.lanmelia.client.R
import com.lanmelia.client.data.xtream.Session
import com.lanmelia.client.data.xtream.UserInfo
import com.lanmelia.client.ui.common.Bg2
import com.lanmelia.client.ui.common.IconBtn
import com.lanmelia.client.ui.common.QText
import com.lanmelia.client.ui.theme.OrFocus
import com.lanmelia.client.ui.theme.OrLiteGray
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Dados da conta, como o servidor os dá (login com a sessão). */
@Composable
fun AccountScreen(session: Session, onBack: () -> Unit) {
    val ctx = LocalContext.current
    var loading by remember { mutableStateOf(true) }
    var info by remember { mutableStateOf<UserInfo?>(null) }
    // A failed login leaves info null, and every server field then shows "—".
    LaunchedEffect(session) {
        info = runCatching { fetchUserInfo(session) }.getOrNull()
        loading = false
    }
    // Remembered once; a missing package or null versionName leaves this null, shown as "—".
    val appVersion = remember { runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }.getOrNull() }
    // expDate is in unix seconds; none means the account does not expire.
    val expire = info?.expDate?.toLongOrNull()?.let {
        // Seconds times 1000 gives the milliseconds Date expects, as a Long so it does not
        // overflow. A non-numeric expDate gives null and "—". The month name follows the device
        // locale.
        SimpleDateFormat("MMMM dd, yyyy HH:mm", Locale.getDefault()).format(Date(it * 1000))
    }
    // Only "1" counts as a trial; "0" or any other value shows not_trial, and a missing field or
    // failed fetch gives null, shown as "—".
    val trial = when (info?.isTrial) { null -> null; "1" -> stringResource(R.string.trial_yes); else -> stringResource(R.string.not_trial) }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        Bg2()
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
                IconBtn(R.drawable.left_arrow, 40.dp, onBack)
                QText("  " + stringResource(R.string.account), fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
            // While loading, only the header and back button show; the rows appear once the fetch
            // has ended either way.
            if (loading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = OrFocus) }
            } else {
                Column(Modifier.padding(horizontal = 60.dp, vertical = 10.dp)) {
                    AccountRow(stringResource(R.string.username), session.username)
                    AccountRow(stringResource(R.string.status), info?.status)
                    AccountRow(stringResource(R.string.expire), expire)
                    AccountRow(stringResource(R.string.max_con), info?.maxConnections)
                    AccountRow(stringResource(R.string.is_trial), trial)
                    AccountRow(stringResource(R.string.installed_version), appVersion)
                    AccountRow(stringResource(R.string.panel_version), AppConfig.PANEL_VERSION)
                }
            }
        }
    }
}

/**
 * One labelled row followed by a thin divider line.
 */
@Composable
private fun AccountRow(label: String, value: String?) {
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // The fixed label width lines up every value in one column.
        QText(label, Modifier.width(260.dp), OrLiteGray, 19.sp)
        QText(value?.takeIf { it.isNotBlank() } ?: "—", fontSize = 19.sp, fontWeight = FontWeight.Bold)
    }
    Box(Modifier.fillMaxWidth().height(0.5.dp).background(Color(0x33FFFFFF)))
}
