package com.lanmelia.client.data.local

import android.content.Context
import android.util.Base64
import com.lanmelia.client.Services
import com.lanmelia.client.data.xtream.Session
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * One-shot local auto-migration from a legacy install: the stored Xtream
 * username/password (plain or AES-encrypted) and server URL are read from the
 * legacy SharedPreferences, decrypted on-device, and each candidate is tried
 * against the login endpoint until one validates.
 */
object LegacyMigration {
    private const val K_USER = "ORT_PROFILE_USERNAME"
    private const val K_PASS = "ORT_PROFILE_PASSWORD"
    private const val K_SERVER = "ORT_PROFILE_SERVER"
    private const val FLAGS = "device"
    private const val DONE = "legacy_migrated_v1"

    // Fixed key/IV pairs tried against the legacy credentials.
    private val AES_PAIRS: List<Pair<String, String>> = listOf(
        "KEY1_PLACEHOLDER" to "IV_1_PLACEHOLDER",
        "KEY2_PLACEHOLDER" to "IV_2_PLACEHOLDER",
    )

    /**
     * Attempts the one-shot migration. Returns a freshly-logged-in [Session]
     * on success, or null if there's nothing to import, it was already
     * attempted, or no candidate logged in.
     *
     * The [DONE] flag is set only when no login attempt threw, so a failure
     * such as being offline leaves the import to be retried on the next launch.
     */
    suspend fun importSession(ctx: Context, serverBase: String?): Session? {
        val prefs = ctx.getSharedPreferences(FLAGS, Context.MODE_PRIVATE)
        // Once the flag is set, migration is never attempted again.
        if (prefs.getBoolean(DONE, false)) return null
        val raw = readLegacy(ctx)
        // With no usable credentials there is nothing to retry, so the flag is set now.
        if (raw == null || raw.user.isBlank() || raw.pass.isBlank()) {
            prefs.edit().putBoolean(DONE, true).apply()
            return null
        }
        // A caller-supplied base URL takes precedence over the server stored in the legacy prefs.
        val base = serverBase?.takeIf { it.isNotBlank() }
            ?: raw.server.takeIf { it.isNotBlank() }?.let { Session.normalizeBaseUrl(it) }
        // Returns without setting the flag, so a later launch can retry once a base URL is known.
        if (base == null) return null

        // Tracks thrown logins (e.g. network errors) separately from answered but rejected ones.
        var anyFailed = false
        for ((u, p) in variants(raw)) {
            val candidate = Session(base, u.trim(), p.trim())
            val res = runCatching { Services.xtream.login(candidate) }
            if (res.isFailure) {
                anyFailed = true
                continue
            }
            val ui = res.getOrNull()?.userInfo
            // Either auth == 1 or a case-insensitive "Active" status is accepted as a valid login.
            if (ui != null && (ui.auth == 1 || ui.status.equals("Active", ignoreCase = true))) {
                prefs.edit().putBoolean(DONE, true).apply()
                return candidate
            }
        }
        // Only consume the one-shot flag when every attempt got an answer.
        if (!anyFailed) prefs.edit().putBoolean(DONE, true).apply()
        return null
    }

    private data class Raw(val user: String, val pass: String, val server: String)

    /** Reads the legacy app's prefs from either of the two possible files. */
    private fun readLegacy(ctx: Context): Raw? {
        /**
         * The first file holding a non-blank username wins; the password and server may be empty.
         */
        for (name in listOf("${ctx.packageName}_preferences", ctx.packageName)) {
            val sp = ctx.getSharedPreferences(name, Context.MODE_PRIVATE)
            val u = sp.getString(K_USER, null)
            if (!u.isNullOrBlank()) {
                return Raw(u, sp.getString(K_PASS, "") ?: "", sp.getString(K_SERVER, "") ?: "")
            }
        }
        return null
    }

    /**
     * Candidate (user, pass) plaintext pairs: raw, then decrypted under each
     * known key/IV pair in either order.
     */
    private fun variants(r: Raw): List<Pair<String, String>> {
        // Insertion order keeps the raw pair first, and duplicate pairs are tried only once.
        val out = LinkedHashSet<Pair<String, String>>()
        out += r.user to r.pass
        for ((keyStr, ivStr) in AES_PAIRS) {
            // Try both orders of key and IV.
            for ((k, iv) in listOf(keyStr to ivStr, ivStr to keyStr)) {
                // The username and password must both decrypt under the same key/IV order, or the
                // pair is skipped.
                val u = aesDecrypt(r.user, k, iv) ?: continue
                val p = aesDecrypt(r.pass, k, iv) ?: continue
                out += u to p
            }
        }
        return out.toList()
    }

    /**
     * Any failure, such as bad Base64, a wrong key or IV length, or bad padding, yields null.
     */
    private fun aesDecrypt(b64: String, keyStr: String, ivStr: String): String? = runCatching {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(keyStr.toByteArray(Charsets.UTF_8), "AES"),
            IvParameterSpec(ivStr.toByteArray(Charsets.UTF_8)),
        )
        val out = String(cipher.doFinal(Base64.decode(b64, Base64.DEFAULT)), Charsets.UTF_8)
        // Reject garbage that isn't plausibly a username/password.
        out.takeIf { it.isNotBlank() && it.none { c -> c.isISOControl() } }
    }.getOrNull()
}
