package com.lanmelia.client.data.xtream

import android.util.Base64

/**
 * Xtream EPG titles and descriptions arrive base64-encoded UTF-8. Null or blank gives
 * [fallback]; text that is not base64 is returned as sent.
 */
fun decodeB64(s: String?, fallback: String = ""): String {
    if (s.isNullOrBlank()) return fallback
    // android.util.Base64 skips characters outside its alphabet, so plain text would decode to noise.
    if (s.any { !(it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it in "+/=\r\n") }) return s
    return runCatching { String(Base64.decode(s, Base64.DEFAULT), Charsets.UTF_8) }.getOrDefault(s)
}
