/*
 * Stand-in for LibVLC's MediaPlayer (tests and local runs on a JVM, where the native player cannot
 * load). Nothing is decoded or drawn. play() opens the media on a worker thread (MediaProbe): one
 * that does not answer reports EncounteredError; one that does reports Opening, Buffering,
 * LengthChanged, ESAdded and Playing, and from then on a clock that ticks every 250 ms moves the
 * time (TimeChanged) until the media's length, where it reports EndReached, as VLC does, without a
 * Stopped. A live stream (no length) runs until it is stopped. Events reach the listener on the main
 * thread, as VLC's do.
 */
package org.videolan.libvlc

import android.os.Handler
import android.os.Looper
import java.util.Timer
import kotlin.concurrent.fixedRateTimer
import org.videolan.libvlc.util.DisplayManager
import org.videolan.libvlc.util.VLCVideoLayout

class MediaPlayer(libVLC: LibVLC) {

    private enum class State { IDLE, OPENING, PLAYING, PAUSED, STOPPED, ENDED, ERROR }

    private val main = Handler(Looper.getMainLooper())
    @Volatile private var listener: EventListener? = null
    private var state = State.IDLE
    /** Raised whenever the media or the state changes, so a late probe result is dropped. */
    private var generation = 0
    private var clock: Timer? = null
    private var timeMs = 0L
    private var lengthMs = 0L
    private var audio: List<TrackDescription> = emptyList()
    private var spu: List<TrackDescription> = emptyList()
    private var audioId = -1
    private var spuId = -1

    var media: Media? = null
        @Synchronized get
        @Synchronized set(value) {
            generation++
            state = State.IDLE
            timeMs = 0L; lengthMs = 0L; audio = emptyList(); spu = emptyList()
            field = value
        }

    var videoScale: ScaleType = ScaleType.SURFACE_BEST_FIT

    val time: Long @Synchronized get() = timeMs
    val length: Long @Synchronized get() = lengthMs
    val isSeekable: Boolean @Synchronized get() = lengthMs > 0 && (state == State.PLAYING || state == State.PAUSED)
    val audioTrack: Int @Synchronized get() = audioId
    val spuTrack: Int @Synchronized get() = spuId
    val audioTracks: Array<TrackDescription>? @Synchronized get() = withDisable(audio)
    val spuTracks: Array<TrackDescription>? @Synchronized get() = withDisable(spu)
    /** No video is decoded, so there is no video track to measure. */
    val currentVideoTrack: Media.VideoTrack? get() = null

    fun setEventListener(listener: EventListener?) { this.listener = listener }

    fun setAudioDigitalOutputEnabled(enabled: Boolean): Boolean = true
    fun setVolume(volume: Int): Int = 0
    private var layout: VLCVideoLayout? = null
    fun attachViews(layout: VLCVideoLayout, dm: DisplayManager?, subtitles: Boolean, textureView: Boolean) {
        this.layout = layout.also { it.player = this }
    }
    fun detachViews() { layout?.player = null; layout = null }

    @Synchronized
    fun play() {
        val m = media ?: return
        when (state) {
            State.OPENING, State.PLAYING -> return
            State.PAUSED -> { state = State.PLAYING; post(Event.Playing); return }
            else -> {}
        }
        val gen = ++generation
        state = State.OPENING
        timeMs = 0L; lengthMs = 0L
        post(Event.Opening)
        Thread {
            val probe = runCatching { MediaProbe.probe(m.uri, m.option("http-user-agent")) }
            synchronized(this) {
                if (gen != generation) return@Thread
                val p = probe.getOrNull()
                if (p == null) { state = State.ERROR; post(Event.EncounteredError); return@Thread }
                lengthMs = p.lengthMs
                audio = p.audio; spu = p.spu
                audioId = audio.firstOrNull()?.id ?: -1
                spuId = -1
                // ":start-time=<s>" opens the media there.
                val start = (m.option("start-time")?.toDoubleOrNull() ?: 0.0).times(1000).toLong()
                timeMs = if (lengthMs > 0) start.coerceIn(0L, lengthMs) else 0L
                state = State.PLAYING
                post(Event.Buffering, 100f)
                post(Event.LengthChanged)
                post(Event.ESAdded)
                post(Event.Playing)
                startClock()
            }
        }.apply { isDaemon = true }.start()
    }

    @Synchronized
    fun pause() {
        if (state != State.PLAYING) return
        state = State.PAUSED
        post(Event.Paused)
    }

    @Synchronized
    fun stop() {
        generation++
        if (state == State.IDLE || state == State.STOPPED) return
        state = State.STOPPED
        timeMs = 0L; lengthMs = 0L
        post(Event.Stopped)
    }

    @Synchronized
    fun setTime(time: Long): Long {
        if (!isSeekable) return -1L
        timeMs = time.coerceIn(0L, lengthMs)
        post(Event.TimeChanged)
        return timeMs
    }

    @Synchronized
    fun setAudioTrack(index: Int): Boolean {
        if (index != -1 && audio.none { it.id == index }) return false
        audioId = index
        return true
    }

    @Synchronized
    fun setSpuTrack(index: Int): Boolean {
        if (index != -1 && spu.none { it.id == index }) return false
        spuId = index
        return true
    }

    @Synchronized
    fun release() {
        generation++
        state = State.IDLE
        clock?.cancel()
        clock = null
        listener = null
    }

    private fun startClock() {
        if (clock != null) return
        clock = fixedRateTimer("vlc-clock", daemon = true, initialDelay = TICK_MS, period = TICK_MS) { tick() }
    }

    @Synchronized
    private fun tick() {
        if (state != State.PLAYING) return
        timeMs += TICK_MS
        if (lengthMs > 0 && timeMs >= lengthMs) {
            timeMs = lengthMs
            state = State.ENDED
            post(Event.TimeChanged)
            post(Event.EndReached)
        } else {
            post(Event.TimeChanged)
        }
    }

    private fun post(type: Int, buffering: Float = 0f) {
        val event = Event(type, buffering)
        main.post { listener?.onEvent(event) }
    }

    /** As VLC lists them: "Disable" (-1) first, null when the media has none. */
    private fun withDisable(list: List<TrackDescription>): Array<TrackDescription>? =
        if (list.isEmpty()) null else (listOf(TrackDescription(-1, "Disable")) + list).toTypedArray()

    fun interface EventListener {
        fun onEvent(event: Event)
    }

    class Event(@JvmField val type: Int, val buffering: Float) {
        companion object {
            const val Opening = 0x102
            const val Buffering = 0x103
            const val Playing = 0x104
            const val Paused = 0x105
            const val Stopped = 0x106
            const val EndReached = 0x109
            const val EncounteredError = 0x10a
            const val TimeChanged = 0x10b
            const val PositionChanged = 0x10c
            const val LengthChanged = 0x111
            const val Vout = 0x112
            const val ESAdded = 0x114
        }
    }

    class TrackDescription(@JvmField val id: Int, @JvmField val name: String?)

    enum class ScaleType { SURFACE_BEST_FIT, SURFACE_FIT_SCREEN, SURFACE_FILL, SURFACE_16_9 }

    private companion object {
        const val TICK_MS = 250L
    }
}
