package com.lanmelia.client

import com.lanmelia.client.data.local.LegacyMigration
import com.lanmelia.client.data.local.Prefs
import com.lanmelia.client.data.panel.PanelConfig
import com.lanmelia.client.data.panel.forPortal
import com.lanmelia.client.data.xtream.ContentCache
import com.lanmelia.client.data.xtream.SessionStore
import com.lanmelia.client.ui.player.VlcEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Avvio condiviso, lanciato UNA volta sola: fetch della config del panel,
 * prewarm di VLC se scelto come player, import della sessione legacy e
 * prefetch del catalogo in BACKGROUND.
 */
object Startup {
    /**
     * SupervisorJob keeps a failed fetch from cancelling the scope, so a later begin() can still
     * launch a new job.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var job: Deferred<PanelConfig>? = null

    fun begin() {
        // Later calls reuse the same Deferred instead of starting another fetch.
        if (job != null) return
        job = scope.async {
            val config = Services.panel.fetchConfig("")
            Services.config = config.forPortal(Prefs.selectedPortal(Services.appContext))
            // Se uno dei player scelti e' VLC, lo scalda in anticipo
            val appContext = Services.appContext
            if (listOf(Prefs.playerLive(appContext), Prefs.playerVod(appContext), Prefs.playerSeries(appContext))
                    .any { it.equals("VLC", ignoreCase = true) }) {
                VlcEngine.prewarm(appContext)
            }
            // Nessuna sessione salvata: prova a importare quella della vecchia app
            if (SessionStore.load(Services.appContext) == null && !config.maintenance) {
                LegacyMigration.importSession(Services.appContext, Services.serverBase)
                    ?.let { SessionStore.save(Services.appContext, it) }
            }
            // Con sessione e server validi avvia il prefetch del catalogo
            val serverBase = Services.serverBase
            // Loaded again so a session just imported from the legacy app is picked up too.
            SessionStore.load(Services.appContext)?.let { session ->
                if (!serverBase.isNullOrBlank() && !config.maintenance) {
                    // The current serverBase replaces the one stored with the session.
                    ContentCache.prefetch(session.copy(serverBase = serverBase))
                }
            }
            config
        }
    }

    /** Attende (al massimo `timeoutMs`) che vod e serie siano in cache,
     *  poi mette in coda il download dei primi poster. */
    suspend fun awaitCatalog(timeoutMs: Long = 90_000) {
        if (SessionStore.load(Services.appContext) == null) return   // login: niente catalogo da aspettare
        // On timeout this yields null and the posters are still queued from whatever is cached.
        withTimeoutOrNull(timeoutMs) {
            while (!(ContentCache.vodReady && ContentCache.seriesReady)) delay(100)
        }
        prefetchPosters()
        android.util.Log.i("Startup", "catalogo pronto (boot puo' proseguire)")
    }

    private suspend fun prefetchPosters() {
        val ctx = Services.appContext
        val loader = coil.Coil.imageLoader(ctx)
        // Each list fails independently to an empty list, giving at most 24 URLs.
        val urls = (runCatching { ContentCache.vodLatest(12) }.getOrDefault(emptyList())
            .mapNotNull { it.streamIcon } +
            runCatching { ContentCache.seriesLatest(12) }.getOrDefault(emptyList())
                .mapNotNull { it.cover })
        urls.filter { it.isNotBlank() }.forEach { u ->
            loader.enqueue(coil.request.ImageRequest.Builder(ctx).data(u)
                .size(coil.size.Size(248, 372)).build())
        }
    }

    /** Config completa dal panel; riusa il fetch gia' avviato da `begin`. */
    suspend fun config(): PanelConfig {
        begin()
        try {
            // A config that stops the boot (maintenance, no server) is not kept, so the boot's
            // "Verificar agora" / "Tentar novamente" fetch it again.
            return job!!.await().also { if (it.maintenance || it.serverBase.isNullOrBlank()) job = null }
        } catch (e: Exception) {
            // Without this reset the failed Deferred would rethrow the same error on every await.
            job = null  // fetch fallito: la prossima chiamata riparte da capo
            throw e
        }
    }
}
