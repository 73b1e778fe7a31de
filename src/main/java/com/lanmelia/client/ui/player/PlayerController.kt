package com.lanmelia.client.ui.player

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import com.lanmelia.client.data.local.Prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

abstract class PlayerController(protected val context: Context) {

    var playing by mutableStateOf(false)
    var buffering by mutableStateOf(true)
    var error by mutableStateOf<String?>(null)
    var positionMs by mutableLongStateOf(0L)
    var durationMs by mutableLongStateOf(0L)
    var zoom by mutableStateOf(Zoom.FIT)
    val audioTracks = mutableStateListOf<Track>()
    val subTracks = mutableStateListOf<Track>()

    /** Tamanho real do vídeo (0 = desconhecido). */
    var videoW by mutableIntStateOf(0)
    var videoH by mutableIntStateOf(0)

    // Setters in the Java form ExoController calls them; their JVM names stay clear of the
    // property setters.
    @JvmName("putPlaying") protected fun setPlaying(v: Boolean) { playing = v }
    @JvmName("putBuffering") protected fun setBuffering(v: Boolean) { buffering = v }
    @JvmName("putError") protected fun setError(v: String?) { error = v }
    @JvmName("putVideoW") protected fun setVideoW(v: Int) { videoW = v }
    @JvmName("putVideoH") protected fun setVideoH(v: Int) { videoH = v }

    // ---- Configurações do usuário do player, por engine -----------------------

    /** Buffer do usuário em ms, ou [defaultMs] se não houver valor salvo. */
    protected fun userBufferMs(defaultMs: Int): Int {
        val s = Prefs.playerBuffer(context, engineKey)
        // Stored value is in seconds, and zero or negative means unset. For example, 5 becomes
        // 5000 ms.
        return if (s > 0) s * 1000 else defaultMs
    }

    /** Proporção/escala inicial do usuário. */
    protected fun userZoom(): Zoom = when (Prefs.playerZoom(context, engineKey)) {
        "best_fit"     -> Zoom.FIT
        "zoom"         -> Zoom.ZOOM
        "fixed_width"  -> Zoom.STRETCH
        "fixed_height" -> Zoom.STRETCH
        else           -> Zoom.FILL
    }

    /** Volume do usuário, 0f..1f. */
    protected fun userVolume(): Float = Prefs.playerVolume(context, engineKey) / 100f

    /**
     * Any subclass other than VlcController reads and writes the EXO settings.
     */
    protected val engineKey: String get() = if (this is VlcController) "VLC" else "EXO"

    /** Log de diagnóstico do player. No-op nesta build. */
    protected fun perf(msg: String) { /* sem logs nesta build */ }

    /** Último URL tocado + se é "live" — base para a reconexão automática. */
    protected var lastUrl: String? = null
    protected var isLiveUrl = false

    protected var playStartMs = 0L

    var reconnecting by mutableStateOf(false)

    /**
     * Retry and stability jobs run on the main thread. SupervisorJob keeps one failed child from
     * cancelling the others.
     */
    protected val uiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var retryJob: kotlinx.coroutines.Job? = null
    private var stableJob: kotlinx.coroutines.Job? = null
    private var retries = 0

    /** Recarrega o stream a partir de [resumeMs] (0 = novo, do vivo). */
    protected abstract fun reload(resumeMs: Long)

    protected open fun onTick() {}

    protected fun resetRetries() { retries = 0; reconnecting = false; retryJob?.cancel() }

    /**
     * Agenda uma nova-tentativa com backoff exponencial. Conteúdo FIXO (VOD):
     * retoma de [resumeMs]; ao VIVO recarrega do início da conexão.
     * @return true se agendou; false se desistiu (→ mostra o erro final).
     */
    protected fun scheduleRetry(reason: String, allowRestart: Boolean, resumeMs: Long): Boolean {
        // Gives up after MAX_RETRIES attempts, or when nothing has been played yet, since there is
        // no URL to reload.
        if (retries >= MAX_RETRIES || lastUrl == null) {
            reconnecting = false; return false
        }
        retries++
        val backoff = minOf(1000L shl (retries - 1), 8000L)  // 1s,2s,4s… máx 8s
        reconnecting = true
        error = null
        buffering = true
        perf("tentativa de nova ligação #$retries tra ${backoff}ms ($reason)")
        // Only one pending reload at a time, so a newer failure replaces an earlier scheduled one.
        retryJob?.cancel()
        retryJob = uiScope.launch {
            delay(backoff)
            reload(if (allowRestart) 0L else resumeMs)
        }
        return true
    }

    /** Reprodução ok — se estável por 30s, zera o contador. */
    protected fun playbackOk() {
        reconnecting = false
        stableJob?.cancel()
        // Each call restarts the 30 s timer, and only a full 30 s without cancellation clears the
        // count. A stream that fails again sooner keeps counting toward MAX_RETRIES.
        stableJob = uiScope.launch { delay(30_000); retries = 0 }
    }

    /** Nova-tentativa MANUAL — repete a partir do início com contador limpo. */
    fun manualRetry() {
        val u = lastUrl ?: return
        // Cancels any scheduled automatic reload so it cannot run after this fresh play.
        resetRetries()
        error = null
        play(u)
    }

    /**
     * Once uiScope is cancelled, later launches in it never run, so retries stop working on this
     * instance.
     */
    protected fun stopScopes() { retryJob?.cancel(); stableJob?.cancel(); uiScope.cancel() }

    abstract fun play(url: String)
    abstract fun pause()
    abstract fun resume()
    abstract fun stop()
    abstract fun release()
    abstract fun seekTo(ms: Long)
    abstract fun seekBy(deltaMs: Long)
    abstract fun selectAudio(id: String)
    abstract fun selectSub(id: String?)
    abstract fun cycleZoom()

    @Composable abstract fun Surface(modifier: Modifier)

    fun togglePlay() { if (playing) pause() else resume() }

    /** Delega para [onTick]. */
    fun tick() { onTick() }

    abstract fun refreshTracks()

    companion object {
        /** Tentativas antes de desistir e mostrar o erro. */
        const val MAX_RETRIES = 6

        // Engine name is matched case-insensitively, and anything but VLC gets ExoController. The
        // live flag only reaches ExoController.
        fun create(context: Context, engine: String, live: Boolean = false): PlayerController =
            if (engine.equals("VLC", ignoreCase = true)) VlcController(context)
            else ExoController(context, live)
    }
}
