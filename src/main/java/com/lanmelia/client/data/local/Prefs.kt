package com.lanmelia.client.data.local

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import com.lanmelia.client.Services
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID

/** Typed SharedPreferences accessors. */
object Prefs {

    private fun settings(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)

    // Engines: explicit pick → server-sent defaults (config) → built-in default.
    fun playerLive(ctx: Context): String =
        settings(ctx).getString("player_live", null) ?: Services.config?.playerLive ?: "EXO"

    fun playerVod(ctx: Context): String =
        settings(ctx).getString("player_vod", null) ?: Services.config?.playerVod ?: "VLC"

    fun playerSeries(ctx: Context): String =
        settings(ctx).getString("player_series", null) ?: Services.config?.playerSeries ?: "VLC"

    fun setPlayers(ctx: Context, live: String, vod: String, series: String) =
        settings(ctx).edit()
            .putString("player_live", live)
            .putString("player_vod", vod)
            .putString("player_series", series)
            .apply()

    fun streamType(ctx: Context): String =
        settings(ctx).getString("stream_type", null) ?: Services.config?.streamType ?: "ts"

    fun setStreamType(ctx: Context, v: String) =
        settings(ctx).edit().putString("stream_type", v).apply()

    // Parental
    fun parentalPin(ctx: Context): String? = settings(ctx).getString("parental_pin", "0000")

    fun setParentalPin(ctx: Context, pin: String?) =
        settings(ctx).edit().putString("parental_pin", pin ?: "0000").apply()

    // Explicit/adult category names that must stay hidden until unlocked.
    fun isAdultCategory(name: String): Boolean {
        // Substring match after uppercasing, so "Adult Movies" or "xxx hd" both count.
        val n = name.uppercase()
        return listOf("XXX", "ADULT", "ADULTI", "PORN", "18+", "FOR ADULTS").any { it in n }
    }

    // App language (null = not set)
    fun appLang(ctx: Context): String? = settings(ctx).getString("app_lang", null)
    /**
     * Passing null stores null, which reads back as unset, so resolvedLang falls back to the panel
     * language, then "pt-PT".
     */
    fun setAppLang(ctx: Context, v: String?) = settings(ctx).edit().putString("app_lang", v).apply()

    // Panel language (separate store so it survives clear())
    fun panelLang(ctx: Context): String? = devicePrefs(ctx).getString("panel_lang", null)
    fun setPanelLang(ctx: Context, v: String?) =
        devicePrefs(ctx).edit().putString("panel_lang", v).apply()

    // Selected portal index.
    fun selectedPortal(ctx: Context): Int = devicePrefs(ctx).getInt("portal_idx", 0)
    fun setSelectedPortal(ctx: Context, i: Int) =
        devicePrefs(ctx).edit().putInt("portal_idx", i).apply()
    /**
     * Tells an explicitly saved index 0 apart from the default 0 returned by selectedPortal.
     */
    fun portalChosen(ctx: Context): Boolean = devicePrefs(ctx).contains("portal_idx")

    // Recording output folder; null when unset or blank.
    fun recPath(ctx: Context): String? =
        devicePrefs(ctx).getString("rec_path", null)?.takeIf { it.isNotBlank() }

    /**
     * The elvis keeps the non-null contract if getString returns null.
     */
    fun recPathStorage(ctx: Context): String =
        devicePrefs(ctx).getString("rec_path_storage", "Internal") ?: "Internal"

    fun setRecPath(ctx: Context, path: String, storage: String) =
        devicePrefs(ctx).edit().putString("rec_path", path)
            .putString("rec_path_storage", storage).apply()

    // Effective app language: the user's pick, then the panel's, falling back to pt-PT.
    fun resolvedLang(ctx: Context): String = appLang(ctx) ?: panelLang(ctx) ?: "pt-PT"

    // Per-engine player settings.
    fun playerBuffer(ctx: Context, engine: String): Int =
        settings(ctx).getInt("ps_${engine}_buffer", 0)

    fun setPlayerBuffer(ctx: Context, engine: String, v: Int) =
        settings(ctx).edit().putInt("ps_${engine}_buffer", v).apply()

    // Zoom is stored as a *name* for the player. An unset value falls back to the
    // config's per-engine resize default, not a blanket "fill".
    fun playerZoom(ctx: Context, engine: String): String? =
        settings(ctx).getString("ps_${engine}_zoom", null) ?: panelZoom(
            engine,
            if (engine == "VLC") Services.config?.resizeVlc else Services.config?.resizeExo,
        )

    /**
     * Numeric codes map differently per engine. Example: " 2 " gives "best_fit" for VLC and
     * "fixed_width" otherwise. Null or blank gives "fill".
     */
    private fun panelZoom(engine: String, raw: String?): String {
        val n = raw?.trim()?.toIntOrNull()
        if (n != null) {
            return if (engine == "VLC") when (n) {
                4 -> "fill"; 1 -> "zoom"; else -> "best_fit"
            } else when (n) {
                1 -> "fixed_height"; 2 -> "fixed_width"; 4 -> "zoom"; 0 -> "best_fit"; else -> "fill"
            }
        }
        // Non-numeric values are returned unchanged as zoom names.
        return raw?.takeIf { it.isNotBlank() } ?: "fill" // already a name
    }

    fun setPlayerZoom(ctx: Context, engine: String, v: String) =
        settings(ctx).edit().putString("ps_${engine}_zoom", v).apply()

    fun playerSubtitles(ctx: Context, engine: String): Boolean =
        settings(ctx).getBoolean("ps_${engine}_sub", false)

    fun setPlayerSubtitles(ctx: Context, engine: String, v: Boolean) =
        settings(ctx).edit().putBoolean("ps_${engine}_sub", v).apply()

    // Saved volume. -1 = never set → fall back to the config's per-engine volume, then 90.
    fun playerVolume(ctx: Context, engine: String): Int {
        val saved = settings(ctx).getInt("ps_${engine}_vol", -1)
        // 0 is a valid saved volume. Only the -1 sentinel falls through to the config defaults.
        if (saved >= 0) return saved
        return (if (engine == "VLC") Services.config?.volumeVlc else Services.config?.volumeExo) ?: 90
    }

    fun setPlayerVolume(ctx: Context, engine: String, v: Int) =
        settings(ctx).edit().putInt("ps_${engine}_vol", v).apply()

    /**
     * Removing the keys lets zoom and volume fall back to the config defaults again. Buffer
     * returns to 0 and subtitles to off.
     */
    fun resetPlayerSettings(ctx: Context, engine: String) {
        settings(ctx).edit()
            .remove("ps_${engine}_buffer")
            .remove("ps_${engine}_zoom")
            .remove("ps_${engine}_sub")
            .remove("ps_${engine}_vol")
            .apply()
    }

    // Per-item resume positions (ms); keys other than vod_/ep_ ids are stored by hash.
    private fun resumePrefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("resume", Context.MODE_PRIVATE)
    /**
     * Keys starting with vod_ or ep_ are kept as is and anything else is stored under its
     * hashCode. Position and duration ("_d") must both go through this so that they stay paired.
     */
    private fun resumeKey(key: String) =
        if (key.startsWith("vod_") || key.startsWith("ep_")) key else key.hashCode().toString()
    fun resumePos(ctx: Context, url: String): Long = resumePrefs(ctx).getLong(resumeKey(url), 0L)
    fun resumeDur(ctx: Context, url: String): Long = resumePrefs(ctx).getLong(resumeKey(url) + "_d", 0L)
    /** 0f..1f watched fraction, 0 when unknown. */
    fun resumeProgress(ctx: Context, url: String): Float {
        val d = resumeDur(ctx, url); val p = resumePos(ctx, url)
        // Needs both values positive. Example: p 1,800,000 and d 3,600,000 give 0.5. The coerce
        // caps a position past the duration at 1.
        return if (d > 0 && p > 0) (p.toFloat() / d).coerceIn(0f, 1f) else 0f
    }
    fun setResumePos(ctx: Context, url: String, posMs: Long, durMs: Long) {
        // Clears the entry when playback is under 30 s in or within the last 60 s, so an item
        // comes back from the start. Example: durMs 3,600,000 and posMs 3,550,000 exceed
        // 3,540,000, so the entry is removed. With durMs 0 or less, any position is stored.
        if (durMs > 0 && (posMs < 30_000 || posMs > durMs - 60_000)) {
            resumePrefs(ctx).edit().remove(resumeKey(url)).remove(resumeKey(url) + "_d").apply()
        } else resumePrefs(ctx).edit().putLong(resumeKey(url), posMs)
            .putLong(resumeKey(url) + "_d", durMs).apply()
    }

    // Messages — last notice the user opened.
    fun lastReadMessage(ctx: Context): String? = settings(ctx).getString("msg_last_read", null)
    fun setLastReadMessage(ctx: Context, v: String) =
        settings(ctx).edit().putString("msg_last_read", v).apply()

    // Options → OS settings toggles
    fun autoSleep(ctx: Context): Boolean = settings(ctx).getBoolean("os_auto_sleep", true)
    fun setAutoSleep(ctx: Context, v: Boolean) = settings(ctx).edit().putBoolean("os_auto_sleep", v).apply()
    fun liveMediaControl(ctx: Context): Boolean = settings(ctx).getBoolean("os_livetv_mc", false)
    fun setLiveMediaControl(ctx: Context, v: Boolean) = settings(ctx).edit().putBoolean("os_livetv_mc", v).apply()
    fun notchDisplay(ctx: Context): Boolean = settings(ctx).getBoolean("os_notch", true)
    fun setNotchDisplay(ctx: Context, v: Boolean) = settings(ctx).edit().putBoolean("os_notch", v).apply()
    fun autoStart(ctx: Context): Boolean = settings(ctx).getBoolean("os_auto_start", true)
    fun setAutoStart(ctx: Context, v: Boolean) = settings(ctx).edit().putBoolean("os_auto_start", v).apply()
    fun timeFormat12(ctx: Context): Boolean = settings(ctx).getBoolean("os_time_12", true)
    fun setTimeFormat12(ctx: Context, v: Boolean) = settings(ctx).edit().putBoolean("os_time_12", v).apply()
    fun loadLastChannel(ctx: Context): Boolean = settings(ctx).getBoolean("os_load_last", false)
    fun setLoadLastChannel(ctx: Context, v: Boolean) = settings(ctx).edit().putBoolean("os_load_last", v).apply()

    // Update — APK version the user chose to skip.
    fun skippedUpdate(ctx: Context): Int = settings(ctx).getInt("apk_skip_version", 0)
    fun setSkippedUpdate(ctx: Context, v: Int) = settings(ctx).edit().putInt("apk_skip_version", v).apply()

    // VPN — autoConnectVpn defaults off; lastVpnId is the last selected VPN.
    fun autoConnectVpn(ctx: Context): Boolean = settings(ctx).getBoolean("vpn_auto", false)
    fun setAutoConnectVpn(ctx: Context, v: Boolean) = settings(ctx).edit().putBoolean("vpn_auto", v).apply()
    fun lastVpnId(ctx: Context): String? = settings(ctx).getString("vpn_last_id", null)
    fun setLastVpnId(ctx: Context, id: String?) = settings(ctx).edit().putString("vpn_last_id", id).apply()

    /**
     * With these keys removed, the engine getters and streamType fall back to config and then to
     * the built-in defaults.
     */
    fun resetPlayers(ctx: Context) =
        settings(ctx).edit().remove("player_live").remove("player_vod").remove("player_series").remove("stream_type").apply()

    /**
     * Only the "settings" store is wiped. Device data (id, portal, panel language, recording path,
     * IP) and resume positions stay.
     */
    fun clear(ctx: Context) = settings(ctx).edit().clear().apply()

    // Device-scoped store, not affected by clear().
    private fun devicePrefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("device", Context.MODE_PRIVATE)

    // Device id = UUID.nameUUIDFromBytes(32 random chars), generated once and stored.
    fun deviceId(ctx: Context): String {
        // Generated only on the first call, and later calls return the stored value. Because it
        // lives in the device store, clear() does not regenerate it.
        devicePrefs(ctx).getString("did", null)?.let { return it }
        val alphabet = "ABCDEF2GHJKL345MNPQR678STUVWXYZ9" // unambiguous
        val rnd = SecureRandom()
        // 32 characters, each drawn uniformly from the 32-symbol alphabet.
        val chars = (0 until 32).map { alphabet[rnd.nextInt(alphabet.length)] }.joinToString("")
        // The random string is hashed into a name-based UUID, giving the usual 36-character form.
        val nice = UUID.nameUUIDFromBytes(chars.toByteArray()).toString()
        devicePrefs(ctx).edit().putString("did", nice).apply()
        return nice
    }

    // MAC-like id: first 6 bytes of the MD5 of ANDROID_ID (or deviceId), uppercase hex, colon-separated.
    fun macLikeId(ctx: Context): String {
        // A null or blank ANDROID_ID, or the single excluded value, falls back to deviceId.
        val src = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() && it != "9774d56d682e549c" }
            ?: deviceId(ctx)
        val md5 = MessageDigest.getInstance("MD5").digest(src.toByteArray())
        // 6 bytes give 17 characters, for example "0A:1B:2C:3D:4E:5F". Negative bytes still format
        // as two hex digits.
        return (0 until 6).joinToString(":") { "%02X".format(md5[it]) }
    }

    // Last signed-in username, to tell an account switch (device store, so it survives clear()).
    fun getLastUsername(ctx: Context): String? = devicePrefs(ctx).getString("last_username", null)
    fun setLastUsername(ctx: Context, v: String) =
        devicePrefs(ctx).edit().putString("last_username", v).apply()

    // First-run intro already shown.
    fun introShown(ctx: Context): Boolean = devicePrefs(ctx).getBoolean("intro_shown", false)
    fun setIntroShown(ctx: Context, v: Boolean) =
        devicePrefs(ctx).edit().putBoolean("intro_shown", v).apply()

    // Stored public IP address.
    fun publicIp(ctx: Context): String = devicePrefs(ctx).getString("public_ip_address", "") ?: ""
    fun setPublicIp(ctx: Context, ip: String) =
        devicePrefs(ctx).edit().putString("public_ip_address", ip).apply()
}
