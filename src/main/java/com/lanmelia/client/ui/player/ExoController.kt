/*
 * Wraps a Media3 ExoPlayer as a PlayerController and keeps the shared base-class state (playing,
 * buffering, error, video size, tracks, position, duration) in sync with it. The player is built
 * once at construction, with its buffer sizes taken from the user setting and the config, and its
 * decoder order set by the hardware flag. A listener registered in init mirrors player events into
 * that state and sends stream endings and non-decoder errors to scheduleRetry before any error is
 * shown. play must run before reload can do anything, and onTick runs a buffering watchdog and
 * copies position and duration. Surface creates the PlayerView and stores it, so zoom changes made
 * before the view exists only take effect when it is created.
 */
package com.lanmelia.client.ui.player

import android.content.Context
import android.os.SystemClock
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.lanmelia.client.Services
import com.lanmelia.client.data.local.Prefs

/**
 * Motor ExoPlayer (Media3).
 */
class ExoController(context: Context, private val live: Boolean = false) : PlayerController(context) {

    /**
     * When config is null or has no exoBufferMs, 10_000 is passed to userBufferMs. Both
     * load-control branches below derive their sizes from this value.
     */
    private val bufferMs = userBufferMs(Services.config?.exoBufferMs ?: 10_000)

    val player: ExoPlayer = run {
        val factory = DefaultRenderersFactory(context)
            .setEnableDecoderFallback(true) // se um decodificador falhar, tenta o próximo
        // Software primeiro quando o usuário desligou o hardware.
        val selector = if (Services.config?.exoHw == false)
            // Sorting on the softwareOnly Boolean in descending order moves software decoders
            // ahead of hardware ones. Kotlin's sort is stable, so each group keeps the default
            // order. With decoder fallback enabled, hardware decoders are still tried if every
            // software decoder fails.
            MediaCodecSelector { mime, req, secure ->
                MediaCodecSelector.DEFAULT.getDecoderInfos(mime, req, secure)
                    .sortedByDescending { it.softwareOnly }
            } else MediaCodecSelector.DEFAULT
        // Redirects may switch between http and https. A connection gets 10 s to open, and a read
        // that stalls for 20 s fails the load.
        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("VLC/3.0.21 LibVLC/3.0.21")
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(10_000)
            .setReadTimeoutMs(20_000)
        // DefaultDataSource handles local and content URIs itself and uses the HTTP factory above
        // for network URIs.
        val dataSourceFactory = DefaultDataSource.Factory(context, httpFactory)
        // The TS flags let playback start on keyframes that are not IDR frames and find access
        // units without relying on delimiters in the stream.
        val extractors = DefaultExtractorsFactory()
            .setTsExtractorFlags(
                DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES or
                    DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS,
            )
            .setTsExtractorTimestampSearchBytes(376_000) // procura timestamps mais longe no TS
        // DefaultLoadErrorHandlingPolicy(8) lets a failing load retry up to 8 times before
        // onPlayerError receives the error.
        ExoPlayer.Builder(
            context,
            factory.setMediaCodecSelector(selector),
        )
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(dataSourceFactory, extractors)
                    .setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy(8)),
            )
            .setLoadControl(
                if (live) {
                    // ao vivo: buffer enxuto
                    val live = bufferMs.coerceAtLeast(4000)
                    // For example, bufferMs 10_000 gives min 5000, max 10_000, 1500 ms to start
                    // and 3000 ms to resume. bufferMs 2000 is raised to 4000, so min becomes 3000.
                    // Because live is at least 4000, min never exceeds max.
                    DefaultLoadControl.Builder()
                        .setBufferDurationsMs((live / 2).coerceAtLeast(3000), live, 1500, 3000)
                        .build()
                } else {
                    // For example, bufferMs 10_000 buffers between 10 s and 30 s ahead.
                    DefaultLoadControl.Builder()
                        .setBufferDurationsMs(
                            bufferMs,           // min
                            bufferMs * 3,       // max
                            2500,               // para começar a tocar
                            5000,               // para retomar após rebuffer
                        )
                        .build()
                },
            )
            .build()
    }

    /** Quando o "carregando" começou a travar (para o watchdog). */
    private var bufferingSince = 0L

    /** Contador de ticks para perf periódico. */
    private var tick = 0

    /**
     * Stays null until Surface's factory runs, and applyZoom does nothing while it is null.
     */
    private var view: PlayerView? = null

    init {
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) { setPlaying(isPlaying) }

            // Every state other than BUFFERING clears the buffering flag. Reaching READY also
            // clears any error left by an earlier failure or retry.
            override fun onPlaybackStateChanged(state: Int) {
                setBuffering(state == Player.STATE_BUFFERING)
                if (state == Player.STATE_READY) {
                    setError(null) // voltou a tocar: limpa o erro
                    refreshTracks()
                    playbackOk() // stream no ar
                }
                // Fora de BUFFERING, desarma o watchdog de stall.
                if (state != Player.STATE_BUFFERING) bufferingSince = 0L

                // With dur 3_600_000 and pos 3_590_000, nearEnd is true and nothing happens. A
                // live URL never counts as near the end, so any ENDED on it goes to scheduleRetry.
                // The error is shown only when scheduleRetry returns false.
                if (state == Player.STATE_ENDED) {
                    val dur = player.duration
                    val pos = player.currentPosition
                    // Fim perto da duração real de um VOD é fim normal; o resto é queda do fluxo.
                    val nearEnd = !isLiveUrl && dur != C.TIME_UNSET &&
                        pos >= dur - 20_000
                    if (!nearEnd && !scheduleRetry(
                            "transmissão fechada pelo servidor", isLiveUrl, pos,
                        )
                    ) {
                        // Reconexão esgotada: mostra o erro em vez de a tela morrer sem aviso.
                        setError("FLUSSO_CHIUSO")
                        setBuffering(false)
                    }
                }
                // The else branch can only be STATE_ENDED, which is the one remaining player
                // state.
                perf("exo stato=" + when (state) {
                    Player.STATE_IDLE -> "IDLE"
                    Player.STATE_BUFFERING -> "BUFFERING"
                    Player.STATE_READY -> "READY"
                    else -> "ENDED"
                })
            }

            override fun onPlayerError(error: PlaybackException) {
                perf("exo ERRORE ${error.errorCodeName} (${error.cause?.javaClass?.simpleName}: ${error.cause?.message?.take(80)})")
                // 4xxx = erro de decodificação: não tenta reconectar, vai direto ao erro.
                val decoderErr = error.errorCode in 4000..4999
                // Here a stream counts as live when its duration is unknown, whereas the ENDED
                // branch uses the URL check.
                val live = player.duration == C.TIME_UNSET
                // A true result means a reconnect was scheduled, so the error and the end of
                // buffering are not shown yet.
                if (!decoderErr && scheduleRetry(error.errorCodeName, live, player.currentPosition)) return
                setError(error.errorCodeName)
                setBuffering(false)
            }

            override fun onTracksChanged(tracks: Tracks) { refreshTracks() }

            override fun onVideoSizeChanged(vs: VideoSize) {
                setVideoW(vs.width)
                setVideoH(vs.height)
            }
        })
    }

    override fun play(url: String) {
        // Marca o início do play.
        playStartMs = android.os.SystemClock.elapsedRealtime()
        val ext = url.substringAfterLast('.').take(5)
        val isLive = url.contains("/live/")
        val vol = (userVolume() * 100).toInt()
        val z = userZoom()
        val hw = Services.config?.exoHw
        val subsOn = Prefs.playerSubtitles(context, engineKey)
        perf("exo play ${ext} | buffer=${bufferMs}ms live=$isLive volume=$vol zoom=$z hw=$hw sub=$subsOn")
        // lastUrl is what reload replays. Retries are reset only after it is stored, so the count
        // belongs to the new URL.
        lastUrl = url
        isLiveUrl = url.contains("/live/")
        resetRetries() // novo vídeo: zera as tentativas
        bufferingSince = 0L
        setError(null)
        setBuffering(true)
        zoom = userZoom()
        applyZoom()
        player.volume = userVolume()
        // Legendas conforme a preferência do motor.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !Prefs.playerSubtitles(context, engineKey))
            .build()
        // Replaces any current item, so calling play again switches streams without a stop.
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        player.playWhenReady = true
    }

    override fun pause() = player.pause()
    override fun resume() = player.play()
    override fun stop() = player.stop()
    override fun seekTo(ms: Long) { player.seekTo(ms) }
    /**
     * Clamped at 0 only. For example, position 5000 with delta -10_000 seeks to 0.
     */
    override fun seekBy(deltaMs: Long) { player.seekTo((player.currentPosition + deltaMs).coerceAtLeast(0)) }

    /**
     * Does nothing if play has never set lastUrl. The seek happens before prepare so loading
     * starts at resumeMs, and a value of 0 or less starts from the default position.
     */
    override fun reload(resumeMs: Long) {
        val url = lastUrl ?: return
        perf("exo riapro il flusso (da ${resumeMs}ms)")
        player.stop()
        player.setMediaItem(MediaItem.fromUri(url))
        if (resumeMs > 0) player.seekTo(resumeMs)
        player.prepare()
        player.playWhenReady = true
    }

    /**
     * The first tick spent buffering records the time. A later tick more than 20 s after that
     * triggers a retry and clears the mark, so the next stall window starts fresh. Ticks while
     * paused or reconnecting neither start nor trigger the watchdog.
     */
    override fun onTick() {
        // Watchdog de stall: buffering por mais de 20s sem avançar é travamento real.
        if (player.playbackState == Player.STATE_BUFFERING && player.playWhenReady && !reconnecting) {
            val nowMs = SystemClock.elapsedRealtime()
            if (bufferingSince == 0L) bufferingSince = nowMs
            else if (nowMs - bufferingSince > 20_000) {
                bufferingSince = 0L
                if (!scheduleRetry("carregamento bloqueado", player.duration == C.TIME_UNSET, player.currentPosition)) {
                    setError("STALLO")
                    setBuffering(false)
                }
            }
        } else if (player.playbackState != Player.STATE_BUFFERING) {
            bufferingSince = 0L
        }

        // Diagnóstico periódico: buffer à frente + estado.
        if (++tick % 20 == 0) {
            // Runs on every 20th tick. With 12_500 ms buffered and position 10_000, ahead is 2.5
            // s.
            val ahead = (player.bufferedPosition - player.currentPosition) / 1000.0
            perf("exo buffer avanti=${ahead}s stato=${player.playbackState}")
        }

        positionMs = player.currentPosition.coerceAtLeast(0)
        // Live or unknown durations are reported as 0 instead of C.TIME_UNSET.
        durationMs = if (player.isCurrentMediaItemLive || player.duration == C.TIME_UNSET) 0L else player.duration
    }

    /**
     * Rebuilds both lists from the current tracks, giving each entry the id "groupId#index" that
     * override parses. A track with no label and language "en" is named "EN", and one with neither
     * gets "Faixa n".
     */
    override fun refreshTracks() {
        audioTracks.clear()
        subTracks.clear()
        for (group in player.currentTracks.groups) {
            val type = group.type
            if (type != C.TRACK_TYPE_AUDIO && type != C.TRACK_TYPE_TEXT) continue
            for (i in 0 until group.length) {
                val f = group.getTrackFormat(i)
                val name = listOfNotNull(f.label, f.language?.uppercase()).joinToString(" ").ifBlank { "Faixa ${i + 1}" }
                val t = Track("${group.mediaTrackGroup.id}#$i", name, group.isTrackSelected(i))
                (if (type == C.TRACK_TYPE_AUDIO) audioTracks else subTracks).add(t)
            }
        }
    }

    /**
     * A malformed id or a group that no longer exists is ignored without error. The type is
     * re-enabled first, so choosing a subtitle works after selectSub(null). The new override
     * replaces any earlier one for the same type.
     */
    private fun override(type: Int, id: String) {
        val groupId = id.substringBefore('#')
        val trackIndex = id.substringAfter('#').toIntOrNull() ?: return
        val group = player.currentTracks.groups.firstOrNull { it.type == type && it.mediaTrackGroup.id == groupId } ?: return
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(type, false)
            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, trackIndex))
            .build()
    }

    override fun selectAudio(id: String) = override(C.TRACK_TYPE_AUDIO, id)

    /**
     * A null id turns subtitles off by disabling the text track type.
     */
    override fun selectSub(id: String?) {
        if (id == null) {
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
        } else {
            override(C.TRACK_TYPE_TEXT, id)
        }
    }

    /**
     * The player cannot be used after release.
     */
    override fun release() {
        stopScopes()
        player.release()
    }

    /**
     * Updates the field even without a view. Surface applies the stored value once the view is
     * created.
     */
    override fun cycleZoom() {
        zoom = zoom.next()
        applyZoom()
    }

    private fun applyZoom() {
        // Each Zoom value maps to one AspectRatioFrameLayout resize mode.
        view?.resizeMode = when (zoom) {
            Zoom.FIT -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            Zoom.FILL -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            Zoom.STRETCH -> AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
            Zoom.ZOOM -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        }
    }

    @Composable
    override fun Surface(modifier: Modifier) {
        AndroidView(
            modifier = modifier,
            factory = { ctx ->
                PlayerView(ctx).apply {
                    // Hides PlayerView's built-in controls.
                    useController = false
                    setBackgroundColor(android.graphics.Color.BLACK)
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                    )
                    player = this@ExoController.player
                }.also {
                    // The view is stored so later cycleZoom calls can reach it, and any zoom set
                    // before the view existed is applied now.
                    view = it
                    applyZoom()
                }
            },
        )
    }
}
