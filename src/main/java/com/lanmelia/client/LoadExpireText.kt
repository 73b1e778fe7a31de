package com.lanmelia.client

import androidx.compose.runtime.MutableState

import com.lanmelia.client.data.xtream.Session

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Validade do usuário: do cache (remember) ou do login no servidor. */
private suspend fun loadExpireText(expireText: MutableState<String?>, session: Session) {
    val cfg = Services.config
    if (cfg == null || !cfg.showExpire) return
    // Already loaded: nothing to do.
    if (expireText.value != null) return
    // A failed login gives null, leaving no expiry text.
    val info = try {
        Services.xtream.login(session).userInfo
    } catch (_: Throwable) {
        null
    }
    // expDate is given in unix seconds.
    val exp = info?.expDate?.toLongOrNull()
    val text =
        if (exp != null) {
            // Seconds to milliseconds for Date: 1700000000 becomes 1700000000000.
            val millis = exp * 1000
            "Validade: " +
                SimpleDateFormat("MMMM dd, yyyy HH:mm", Locale.getDefault()).format(Date(millis))
        } else null
    // Only non-null text is cached per username.
    if (text != null) MenuOnce.expire[session.username] = text
    expireText.value = text
}
