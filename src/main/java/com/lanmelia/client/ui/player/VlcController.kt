package com.lanmelia.client.ui.player

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.lanmelia.client.data.local.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

/**
 * Wraps one LibVLC MediaPlayer on the shared engine. Playback waits for the video surface, and the
 * state fields are updated from VLC events and from onTick.
 */
class VlcController(context: Context) : PlayerController(context) {

    // Buffer rete (ms): dalla configurazione del pannello, altrimenti 1500.
    private val bufferMs: Int = userBufferMs(com.lanmelia.client.Services.config?.vlcBufferMs ?: 1500)
    private val hw: Boolean = com.lanmelia.client.Services.config?.vlcHw ?: true

    private val libVlc = VlcEngine.get(context)
    val mediaPlayer = MediaPlayer(libVlc)

    private var layout: VLCVideoLayout? = null
    private var pendingUrl: String? = null
    private var everPlayed = false
    // Momento in cui è partita l'attesa del flusso (start).
    // 0 = non stiamo aspettando.
    private var waitingSince = 0L

    // Preferenza sottotitoli già applicata per questo stream.
    private var subsApplied = false

    init {
        mediaPlayer.setAudioDigitalOutputEnabled(true)
        // Time, position and length events are left out of the log because they fire continuously
        // during playback.
        mediaPlayer.setEventListener { event ->
            // Diagnostica VLC: eventi con nome leggibile (esclusi tempo, posizione e durata).
            if (event.type != MediaPlayer.Event.LengthChanged &&
                event.type != MediaPlayer.Event.TimeChanged &&
                event.type != MediaPlayer.Event.PositionChanged) {
                val evName = when (event.type) {
                    MediaPlayer.Event.Opening -> "Opening"
                    MediaPlayer.Event.Buffering -> "Buffering ${event.buffering.toInt()}%"
                    MediaPlayer.Event.Playing -> "Playing"
                    MediaPlayer.Event.Paused -> "Paused"
                    MediaPlayer.Event.Stopped -> "Stopped"
                    MediaPlayer.Event.EncounteredError -> "ERRORE"
                    MediaPlayer.Event.EndReached -> "EndReached"
                    MediaPlayer.Event.Vout -> "Vout"
                    else -> "0x" + Integer.toHexString(event.type)
                }
                perf("vlc evento=$evName")
            }
            when (event.type) {
                MediaPlayer.Event.Vout -> {
                    // Dimensioni lette dalla traccia video corrente.
                    mediaPlayer.currentVideoTrack?.let { vt ->
                        videoW = vt.width; videoH = vt.height
                    }
                }

                MediaPlayer.Event.Buffering -> {
                    // In buffering finché non arriva a 100%.
                    buffering = event.buffering < 100f
                }

                MediaPlayer.Event.Playing -> {
                    playing = true
                    buffering = false
                    error = null
                    // Clearing waitingSince stops the onTick stall watchdog. everPlayed raises its
                    // limit from 25s to 30s for later stalls.
                    everPlayed = true; waitingSince = 0L; refreshTracks(); playbackOk()

                    // The subtitle preference is applied only on the first Playing of each stream,
                    // so pause/resume does not undo a manual choice. Track -1 turns subtitles off.
                    if (!subsApplied) {
                        subsApplied = true
                        if (!Prefs.playerSubtitles(context, "VLC")) mediaPlayer.setSpuTrack(-1)
                    }
                }

                MediaPlayer.Event.Paused, MediaPlayer.Event.Stopped -> {
                    playing = false
                }

                MediaPlayer.Event.EndReached -> {
                    // VLC ends the media without a Stopped event, so the end itself stops playing.
                    playing = false
                    val len = mediaPlayer.length
                    val pos = mediaPlayer.time
                    // An early end counts only if it comes more than 20s before the length. With
                    // length 3,600,000 and time 3,500,000, playback resumes at 3,500,000. An end
                    // inside the last 20s is treated as a normal finish.
                    if (len > 0 && pos < len - 20_000) {
                        // Lo stream ha chiuso prima della durata: si riprende dalla posizione.
                        scheduleRetry("terminou antes do previsto", allowRestart = false, resumeMs = pos)
                    } else if (len <= 0) {
                        // Senza durata (live): si riparte da capo.
                        scheduleRetry("transmissão terminada", allowRestart = true, resumeMs = 0L)
                    }
                }

                MediaPlayer.Event.EncounteredError ->
                    if (!scheduleRetry("erro no VLC", mediaPlayer.length <= 0, mediaPlayer.time)) {
                        error = "Erro de reprodução"; buffering = false
                    }

                MediaPlayer.Event.ESAdded -> refreshTracks()
            }
        }
    }

    override fun play(url: String) {
        zoom = userZoom()
        mediaPlayer.setVolume((userVolume() * 100f).toInt())
        playStartMs = SystemClock.elapsedRealtime()
        val ext = url.substringAfterLast('.').take(5)
        perf("vlc play $ext | buffer=${bufferMs}ms volume=${(userVolume() * 100f).toInt()} zoom=$zoom hw=$hw")

        lastUrl = url
        isLiveUrl = url.contains("/live/")
        resetRetries()
        everPlayed = false; subsApplied = false; waitingSince = 0L
        error = null; buffering = true
        // Before the surface exists, the URL is parked and the Surface factory replays play().
        if (layout == null) {
            // La superficie non esiste ancora: play() verrà richiamato dalla
            // factory di Surface quando il layout è pronto.
            pendingUrl = url
        } else {
            start(url, 0L)
        }
    }

    /** Riprende il flusso dal punto indicato. */
    override fun reload(resumeMs: Long) {
        // This does nothing if play() was never called.
        val url = lastUrl ?: return
        perf("vlc riapro il flusso (da ${resumeMs}ms)")
        mediaPlayer.stop()
        start(url, resumeMs)
    }

    private fun start(url: String, resumeMs: Long) {
        fun go() {
            val m = Media(libVlc, Uri.parse(url)).apply {
                addOption(":http-user-agent=VLC/3.0.21 LibVLC/3.0.21")
                // Rete: VOD almeno 1500ms, LIVE almeno 1000ms.
                addOption(":network-caching=" + if (isLiveUrl) bufferMs.coerceAtLeast(1000) else bufferMs.coerceAtLeast(1500))
                // Ripresa al secondo.
                if (resumeMs > 1000) addOption(":start-time=${resumeMs / 1000L}")
                setHWDecoderEnabled(hw, false)
            }
            mediaPlayer.media = m
            m.release()
            applyZoom()
            mediaPlayer.play()
            // This starts the stall watchdog checked in onTick.
            waitingSince = SystemClock.elapsedRealtime()
        }
        // Se l'uscita precedente sta ancora chiudendo, aspetta (al massimo 5s) che finisca.
        if (StreamGate.isClosing()) uiScope.launch { withContext(Dispatchers.Default) { StreamGate.awaitClosed(5000L) }; go() } else go()
    }

    override fun pause() { mediaPlayer.pause() }
    override fun resume() { mediaPlayer.play() }
    override fun stop() {
        // MediaPlayer.stop() può bloccarsi sulla rete: si esegue su un thread a parte e StreamGate
        // avvisa chi deve aspettare (awaitClosed) prima di avviare un altro stream.
        val mp = mediaPlayer
        // begin() runs before the thread starts, so isClosing() is already true for any start()
        // that follows at once.
        StreamGate.begin()
        Thread { runCatching { mp.stop() }; StreamGate.end() }.start()
    }

    override fun seekTo(ms: Long) { if (mediaPlayer.isSeekable) mediaPlayer.setTime(ms) }
    /**
     * The target is clamped at 0, and seekTo ignores it on non-seekable streams.
     */
    override fun seekBy(deltaMs: Long) { seekTo((mediaPlayer.time + deltaMs).coerceAtLeast(0L)) }

    override fun onTick() {
        val t = mediaPlayer.time
        positionMs = t.coerceAtLeast(0L)
        durationMs = mediaPlayer.length.coerceAtLeast(0L)

        // In buffering da troppo tempo: riprova (se non sta già riconnettendo).
        if (buffering && !reconnecting && waitingSince > 0) {
            val limitMs = if (everPlayed) 30_000L else 25_000L
            if (SystemClock.elapsedRealtime() - waitingSince > limitMs) {
                // The timer is zeroed before retrying, so each wait triggers at most one retry.
                waitingSince = 0L
                if (!scheduleRetry("stallo", allowRestart = durationMs <= 0, resumeMs = positionMs)) {
                    error = "STALLO"; buffering = false
                }
            }
        } else if (!buffering) {
            // The timer is cleared only while playing. A paused player keeps its start time.
            waitingSince = if (playing) 0L else waitingSince
        }
    }

    override fun refreshTracks() {
        audioTracks.clear(); subTracks.clear()
        val curA = mediaPlayer.audioTrack
        val curS = mediaPlayer.spuTrack
        // Negative ids are skipped so they never appear as selectable tracks.
        mediaPlayer.audioTracks?.forEach { if (it.id >= 0) audioTracks += Track(it.id.toString(), it.name ?: "Audio ${it.id}", it.id == curA) }
        mediaPlayer.spuTracks?.forEach { if (it.id >= 0) subTracks += Track(it.id.toString(), it.name ?: "Sub ${it.id}", it.id == curS) }
    }

    override fun selectAudio(id: String) { id.toIntOrNull()?.let { mediaPlayer.setAudioTrack(it) }; refreshTracks() }
    /**
     * A null or non-numeric id becomes -1, which disables subtitles.
     */
    override fun selectSub(id: String?) { mediaPlayer.setSpuTrack(id?.toIntOrNull() ?: -1); refreshTracks() }

    override fun release() {
        stopScopes()
        // The listener is removed first so shutdown events do not touch controller state.
        mediaPlayer.setEventListener(null)
        runCatching { mediaPlayer.detachViews() }
        // Fermare lo stream può bloccarsi in rete: stop e release su un thread a parte.
        val mp = mediaPlayer
        StreamGate.begin()
        // stop and release run in this order on the same thread, and release runs even if stop
        // throws.
        Thread { runCatching { mp.stop() }; runCatching { mp.release() }; StreamGate.end() }.start()
    }

    override fun cycleZoom() { zoom = zoom.next(); applyZoom() }

    private fun applyZoom() {
        mediaPlayer.videoScale = when (zoom) {
            Zoom.FIT -> MediaPlayer.ScaleType.SURFACE_BEST_FIT
            Zoom.FILL -> MediaPlayer.ScaleType.SURFACE_FILL
            Zoom.ZOOM -> MediaPlayer.ScaleType.SURFACE_16_9
            Zoom.STRETCH -> MediaPlayer.ScaleType.SURFACE_FIT_SCREEN
        }
    }

    @Composable
    override fun Surface(modifier: Modifier) {
        val mp = remember(this) { mediaPlayer }
        AndroidView(
            factory = { ctx ->
                VLCVideoLayout(ctx).also { v ->
                    layout = v
                    mp.attachViews(v, null, false, false)
                    // Superficie pronta: se play() è stato chiamato prima, parte ora.
                    pendingUrl?.let { url -> pendingUrl = null; play(url) }
                }
            },
            modifier = modifier,
        )
    }
}
