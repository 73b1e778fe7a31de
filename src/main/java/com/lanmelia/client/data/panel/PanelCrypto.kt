package com.lanmelia.client.data.panel

import android.util.Base64
import java.security.MessageDigest

/**
 * The panel's lightweight obfuscation: XOR against the key (cycled) and
 * base64 the result. This is not real encryption.
 */
object PanelCrypto {

    fun encode(plain: String, key: String): String {
        val data = plain.toByteArray(Charsets.UTF_8)
        val k = key.toByteArray(Charsets.UTF_8)
        val out = StringBuilder(data.size)
        for (i in data.indices) {
            out.append(((data[i].toInt() and 0xFF) xor (k[i % k.size].toInt() and 0xFF)).toChar())
        }
        return Base64.encodeToString(out.toString().toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
    }

    /**
     * MD5 as lowercase hex.
     */
    fun md5(s: String): String {
        val md = MessageDigest.getInstance("MD5")
        return md.digest(s.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }

    fun decode(b64: String?, key: String): String? {
        if (b64.isNullOrBlank()) return null
        return try {
            val raw = Base64.decode(b64, Base64.DEFAULT)
            // XOR against the key's chars (not its UTF-8 bytes).
            val out = ByteArray(raw.size) { i -> (raw[i].toInt() xor key[i % key.length].code).toByte() }
            String(out, Charsets.UTF_8).trim()
        } catch (_: Exception) {
            null
        }
    }
}
