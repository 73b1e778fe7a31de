package com.lanmelia.client.data.panel

import java.text.SimpleDateFormat
import java.util.Locale

/** Raw push announcement for the active panel. [active] = ACTIVE, non-blank text and not expired. */
data class PushAnnouncement(
    val text: String,
    val status: String?,
    val expire: String?,
    val interval: String?,
    val disappear: String?,
) {
    val active: Boolean
        get() = (status.equals("ACTIVE", ignoreCase = true)) && text.isNotBlank() && !expired

    /** True if the expiry is in the past (epoch seconds / ms or "YYYY-MM-DD[ HH:mm:ss]"); blank or 0 never expires. */
    val expired: Boolean
        get() {
            val s = expire?.trim().orEmpty()
            if (s.isBlank() || s == "0") return false
            // Values below 100,000,000,000 are seconds and get scaled, e.g. 1,700,000,000 becomes
            // 1,700,000,000,000 ms; larger ones are already ms.
            s.toLongOrNull()?.let { epoch ->
                val ms = if (epoch < 100_000_000_000L) epoch * 1000 else epoch
                return ms < System.currentTimeMillis()
            }
            // The full pattern goes first because date-only parsing would accept a datetime and
            // drop its time.
            val patterns = listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd")
            val ms = patterns.firstNotNullOfOrNull { p ->
                runCatching { SimpleDateFormat(p, Locale.US).parse(s)?.time }.getOrNull()
            }
            // Unparseable text never counts as expired.
            return ms != null && ms < System.currentTimeMillis()
        }

    /** Disappear delay (seconds → ms). */
    val disappearMs: Long
        get() = (disappear?.trim()?.toLongOrNull() ?: 0L) * 1000

    /** How often to re-show (minutes → ms). */
    val intervalMs: Long
        get() = (interval?.trim()?.toLongOrNull() ?: 0L) * 60_000
}
