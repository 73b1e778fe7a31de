/*
 * Carries the reply of PanelApi.connv2 and turns its string fields into decisions: whether the
 * message or the announcement should show, and announcement timings in milliseconds. Both
 * visibility checks share expired(), which accepts epoch numbers or date text.
 */
package com.lanmelia.client.data.panel

import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Locale

data class PanelConnResponse(
    val tag: String?,
    val success: String?,
    @SerializedName("api_ver") val apiVer: String?,
    val message: String?,
    val msgid: String?,
    @SerializedName("msg_status") val msgStatus: String?,
    val announcement: String?,
    @SerializedName("ann_status") val annStatus: String?,
    @SerializedName("ann_interval") val annInterval: String?,   // minutes
    @SerializedName("ann_disappear") val annDisappear: String?, // seconds
    @SerializedName("ann_expire") val annExpire: String?,
    @SerializedName("msg_expire") val msgExpire: String?,
) {
    /**
     * True only for status ACTIVE in any case, non-blank text and an expiry not yet passed; a null
     * status gives false.
     */
    val hasActiveMessage: Boolean
        get() = msgStatus.equals("ACTIVE", true) && !message.isNullOrBlank() && !expired(msgExpire)

    val hasActiveAnnouncement: Boolean
        get() = annStatus.equals("ACTIVE", true) && !announcement.isNullOrBlank() && !expired(annExpire)

    /** Seconds → ms. */
    val annDisappearMs: Long
        get() = (annDisappear?.trim()?.toLongOrNull() ?: 0L) * 1000

    /** Minutes → ms. */
    val annIntervalMs: Long
        get() = (annInterval?.trim()?.toLongOrNull() ?: 0L) * 60_000

    /**
     * Text that is neither a number nor a matching date returns false, so an unreadable expiry
     * never hides content; dates are read in the device time zone.
     */
    private fun expired(raw: String?): Boolean {
        val s = raw?.trim().orEmpty()
        if (s.isBlank() || s == "0") return false
        // Epoch (seconds or ms) first …
        s.toLongOrNull()?.let { n ->
            val ms = if (n < 100_000_000_000L) n * 1000 else n
            // Below 100_000_000_000 the number is taken as seconds: 1700000000 becomes
            // 1700000000000 ms, while larger values are already milliseconds.
            return ms < System.currentTimeMillis()
        }
        // … then "yyyy-MM-dd HH:mm:ss" / "yyyy-MM-dd".
        return listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd").firstNotNullOfOrNull { pattern ->
            runCatching { SimpleDateFormat(pattern, Locale.US).parse(s)?.time }.getOrNull()
        }?.let { it < System.currentTimeMillis() } ?: false
    }
}
