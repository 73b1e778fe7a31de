/*
 * Talks to a panel HTTP API through a lazily built Retrofit client and turns its replies into app
 * settings. fetchConfig sends values derived through PanelCrypto from fixed labels and AppConfig,
 * then decodes each returned blob with a key built from AppConfig.AN, the returned cid and a
 * per-blob suffix. It parses each blob with the shared lenient Gson and folds everything into one
 * PanelConfig, with a default for every missing field. activate posts JSON through its own
 * short-lived OkHttp client, and heartbeat reuses the Retrofit client with appId and cid read from
 * Services.config.
 */
package com.lanmelia.client.data.panel

import android.os.Build
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.lanmelia.client.AppConfig
import com.lanmelia.client.Services
import com.lanmelia.client.data.xtream.Session
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Client for the panel backend: license/config retrieval with decoding of the
 * encrypted feature blobs, activation-code requests and the heartbeat.
 */
class PanelRepository(
    private val panelBaseUrl: String = "http://panel.example/api/"
) {
    /**
     * The same lenient instance backs the Retrofit converter and the manual blob parsing, so both
     * accept the same loosely formed JSON.
     */
    private val gson = GsonBuilder().setLenient().create()

    /**
     * Built on first use, so an invalid base URL only throws when fetchConfig or heartbeat first
     * touches api.
     */
    private val api: PanelApi by lazy {
        val base = if (panelBaseUrl.endsWith("/")) panelBaseUrl else "$panelBaseUrl/"
        val httpClient = OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
        Retrofit.Builder()
            .baseUrl(base)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(PanelApi::class.java)
    }

    /** Calls the license endpoint and decodes the features. */
    suspend fun fetchConfig(userId: String): PanelConfig {
        val an = AppConfig.AN
        // The PanelCrypto.md5 result is sent as l, and x + an is the key for all three encode
        // calls below.
        val x = PanelCrypto.md5("YOUR_PANEL_LICENSE_ID")
        val enc = PanelCrypto.encode("YOUR_PANEL_LICENSE_ID", x + an)
        val did = PanelCrypto.encode(AppConfig.APP_LABEL, x + an)
        val apk = PanelCrypto.encode(AppConfig.LIC_PACKAGE, x + an)
        // Not wrapped in try, so network and parse errors propagate to the caller of fetchConfig.
        val r = api.license(l = x, an = an, el = enc, ea = did, eb = apk)

        // A blank or missing cid falls back to "client", the same fallback heartbeat uses when
        // config is absent.
        val cid = r.cid?.takeIf { it.isNotBlank() } ?: "client"
        // Each blob gets its own key: for example, an + cid + "portal" for the portal blob and an
        // + cid + "sett" for settings.
        val key = an + cid

        // A null decode result or a Gson exception leaves p null, so every portal-derived field
        // below takes its default.
        val p = PanelCrypto.decode(r.portal, key + "portal")
            ?.let { runCatching { gson.fromJson(it, PortalBlob::class.java) }.getOrNull() }
        // The buttons text is parsed twice: as ButtonBlob for the toggles and as a string map for
        // buttons; each parse fails independently, and a failed map parse gives an empty map.
        val buttonsJson = PanelCrypto.decode(r.button, key + "buttons")
        val b = buttonsJson
            ?.let { runCatching { gson.fromJson(it, ButtonBlob::class.java) }.getOrNull() }
        val bMap = buttonsJson
            ?.let { runCatching { gson.fromJson<Map<String, String>>(it, object : TypeToken<Map<String, String>>() {}.type) }.getOrNull() } ?: emptyMap()
        val s = PanelCrypto.decode(r.settings, key + "sett")
            ?.let { runCatching { gson.fromJson(it, SettingsBlob::class.java) }.getOrNull() }
        val a = PanelCrypto.decode(r.app, key + "app")
            ?.let { runCatching { gson.fromJson(it, AppBlob::class.java) }.getOrNull() }
        val l = PanelCrypto.decode(r.urls, key + "urls")
            ?.let { runCatching { gson.fromJson(it, UrlsBlob::class.java) }.getOrNull() }

        // Up to five portal candidates; unnamed ones are labelled by their slot number.
        fun url(v: String?) = v?.takeIf { it.isNotBlank() && it != "0" }?.let { Session.normalizeBaseUrl(it) }

        // mapIndexedNotNull uses the slot index before empty slots are dropped, so if only slots 1
        // and 3 have URLs and no labels, the names are "Server 1" and "Server 3".
        val portals = listOf(
            url(p?.portal) to p?.portalName,
            url(p?.portal2) to p?.portal2Name,
            url(p?.portal3) to p?.portal3Name,
            url(p?.portal4) to p?.portal4Name,
            url(p?.portal5) to p?.portal5Name,
        ).mapIndexedNotNull { i, (u, label) ->
            u?.let { portalUrl ->
                Portal(name = label?.takeIf { it.isNotBlank() && it != "0" } ?: "Server ${i + 1}", url = portalUrl)
            }
        }

        // Most toggles use on(), which returns false for any value other than yes; the ?: default
        // applies only when the blob or the field is null.
        return PanelConfig(
            serverBase = url(p?.portal),
            buttons = bMap,
            portals = portals,
            panelType = p?.panel,
            portalName = p?.portalName,
            showLive = b?.btnLive?.on() ?: true,
            showVod = b?.btnVod?.on() ?: true,
            showSeries = b?.btnSeries?.on() ?: true,
            showRadio = b?.btnRadio?.on() ?: false,
            showCatchup = b?.btnCatchup?.on() ?: false,
            showEpg = b?.btnEpg?.on() ?: false,
            language = s?.language,
            maintenance = r.maintenance?.status.equals("ACTIVE", true),
            maintenanceMessage = r.maintenance?.message,
            playerLive = engine(r.players?.playerTv ?: r.players?.player, "EXO"),
            playerVod = engine(r.players?.playerVod ?: r.players?.player, "VLC"),
            playerSeries = engine(r.players?.playerSeries ?: r.players?.player, "VLC"),
            vlcHw = r.ortSettings?.vlcHw?.equals("yes", true) ?: true,
            exoHw = r.ortSettings?.exoHw?.equals("yes", true) ?: true,
            volumeVlc = r.ortSettings?.volumeVlc?.toIntOrNull()?.coerceIn(0, 100),
            volumeExo = r.ortSettings?.volumeExo?.toIntOrNull()?.coerceIn(0, 100),
            resizeExo = r.ortSettings?.resizeExo,
            resizeVlc = r.ortSettings?.resizeVlc,
            vlcBufferMs = r.ortSettings?.vlcBuffer?.toIntOrNull() ?: 1500,
            exoBufferMs = r.ortSettings?.exoBuffer?.toIntOrNull() ?: 10000,
            streamType = if (r.players?.streamType.equals("m3u8", true) || r.players?.streamType.equals("hls", true)) "m3u8" else "ts",
            showFavorites = b?.btnFav?.on() ?: true,
            showMultiscreen = b?.ms?.on() ?: false,
            showAccount = b?.btnAccount?.on() ?: true,
            showVpn = b?.btnVpn?.on() ?: true,
            showReminders = b?.btnPr?.on() ?: false,
            showRecord = b?.btnRec?.on() ?: false,
            showMessage = b?.btnNoti?.on() ?: true,
            showUpdate = b?.btnUpdate?.on() ?: true,
            loginSettingsButton = b?.btnLoginSettings?.on() ?: true,
            loginAccountsButton = b?.btnLoginAccount?.on() ?: true,
            signup = b?.btnSignup?.on() ?: false,
            signupUrl = b?.signupUrl.urlOf(),
            appName = a?.appname,
            loginType = a?.loginType,
            versionCode = a?.versionCode?.toIntOrNull() ?: 0,
            apkAutoUpdate = a?.apkAutoUpdate?.on() ?: true,
            showExpire = a?.showExpire?.on() ?: false,
            epgMode = a?.epgMode?.on() ?: false,
            apkUrl = l?.apkUrl.urlOf(),
            epgUrl = l?.epgUrl.urlOf(),
            ovpnUrl = l?.ovpnUrl.urlOf(),
            messagesEnabled = s?.messageEnabled?.on() ?: true,
            announcementsEnabled = s?.announcementEnabled?.on() ?: true,
            showLoginLogo = s?.loginLogo?.on() ?: true,
            showAppLogo = s?.appLogo?.on() ?: true,
            settingsApp = s?.settingsApp?.on() ?: true,
            settingsAccount = s?.settingsAccount?.on() ?: true,
            loadLastChannel = s?.loadLastChannel?.on() ?: false,
            showCatCount = s?.showCatCount?.on() ?: true,
            vpnAutoConnectView = s?.vpnLoginView?.on() ?: true,
            hideOtherLoginType = s?.hideOtherLoginType?.on() ?: false,
            activationUrl = l?.activationUrl.urlOf(),
            supportEmail = r.support?.email?.takeIf { it.isNotBlank() },
            supportPhone = r.support?.phone?.takeIf { it.isNotBlank() },
            cid = cid,
            appId = a?.id?.takeIf { it.isNotBlank() },
            mqttUrl = l?.mqttUrl.urlOf(),
            socketUrl = l?.socketUrl.urlOf(),
            backupUrl = l?.backupUrl.urlOf(),
            logUrl = l?.logUrl.urlOf(),
        )
    }

    /**
     * Case-insensitive match, so "YES" also counts; null gives false, but callers use ?. so a null
     * field never reaches this.
     */
    private fun String?.on() = this.equals("Yes", true) || this.equals("yes", true)
    /**
     * Returns null for null, blank, "no" in any case, or "0", so a disabled URL ends up null in
     * PanelConfig.
     */
    private fun String?.urlOf() = this?.takeIf { it.isNotBlank() && !it.equals("no", true) && it != "0" }
    /**
     * Case-insensitive: "vlc" gives "VLC", while null or an unknown value such as "Exo2" gives the
     * per-call default.
     */
    private fun engine(v: String?, default: String): String = when {
        v.equals("VLC", true) -> "VLC"
        v.equals("EXO", true) -> "EXO"
        else -> default
    }

    /** Activation-code (access code) flow. */
    suspend fun activate(url: String, mode: String, mac: String?, code: String?): Activation = withContext(Dispatchers.IO) {
        // Every exception, including a body that is not JSON, ends in the same "network"
        // Activation.
        try {
            val json = JSONObject().apply {
                put("mode", mode)
                // mac and code are added only when non-null, so a missing one is absent from the
                // JSON rather than sent as null.
                if (mac != null) put("mac", mac)
                if (code != null) put("code", code)
                put("model", Build.MODEL ?: "")
                // sn is always sent as an empty string.
                put("sn", "")
                put("firmware_ver", Build.VERSION.RELEASE ?: "")
            }
            // A fresh client per call, with shorter timeouts than the Retrofit client, independent
            // of it.
            val client = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build()
            val req = Request.Builder().url(url)
                .post(json.toString().toRequestBody("application/json".toMediaType()))
                .build()
            // use closes the response whichever branch returns.
            client.newCall(req).execute().use { resp ->
                val body = resp.body?.string() ?: ""
                val o = JSONObject(body)
                // Only the exact lowercase "ok" succeeds; optString returns "" for missing keys,
                // so absent fields become empty strings.
                if (o.optString("status") == "ok") {
                    Activation(true, o.optString("username"), o.optString("password"), o.optString("portal"))
                } else {
                    Activation(false, error = o.optString("error"), message = o.optString("message"))
                }
            }
        } catch (_: Exception) {
            // error is fixed as "network", letting callers tell this failure apart from errors
            // reported by the server.
            Activation(false, error = "network", message = "Não foi possível contactar o serviço de ativação")
        }
    }

    /** Heartbeat via connv2; returns null on any failure. */
    suspend fun heartbeat(userId: String, did: String): PanelConnResponse? {
        // Any exception, including one from building the lazy api, gives null rather than
        // propagating.
        return try {
            val config = Services.config
            // Falls back to "0" when there is no stored config or it has no appId.
            val appId = config?.appId ?: "0"
            api.connv2(
                appId = appId,
                version = AppConfig.PANEL_VERSION,
                pkg = AppConfig.LIC_PACKAGE,
                an = AppConfig.AN,
                customerId = config?.cid ?: "client",
                userId = userId,
                did = did
            )
        } catch (_: Exception) { null }
    }

    /**
     * On success the credential and portal fields are filled; on failure only error and message
     * are, and every unset field stays an empty string.
     */
    data class Activation(
        val ok: Boolean,
        val username: String = "",
        val password: String = "",
        val portal: String = "",
        val error: String = "",
        val message: String = ""
    )
}
