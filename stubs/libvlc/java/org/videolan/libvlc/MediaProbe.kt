/*
 * Part of the LibVLC stand-in (tests and local runs on a JVM): opens a media address the way the
 * player would and reads what the player reports about it — that it answers, how long it runs and
 * which audio and subtitle streams an MPEG-TS carries. Nothing is decoded.
 */
package org.videolan.libvlc

import android.net.Uri
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

internal class Probe(
    /** 0 when the media has no end (a live stream) or its length is unknown. */
    val lengthMs: Long,
    val audio: List<MediaPlayer.TrackDescription>,
    val spu: List<MediaPlayer.TrackDescription>,
)

internal object MediaProbe {
    /** A media up to this size is read whole; a longer or endless one only this far. */
    private const val MAX_BYTES = 64 shl 20
    private const val HEAD_BYTES = 512 shl 10

    /** Throws when the media does not answer or sends nothing. */
    fun probe(uri: Uri, userAgent: String?): Probe {
        // Only http, https and file addresses are opened. Any other scheme throws here, and the
        // stub's MediaPlayer then reports EncounteredError, whereas LibVLC also opens other
        // schemes such as rtsp or udp.
        val (bytes, whole) = when (uri.scheme) {
            "http", "https" -> http(uri.toString(), userAgent)
            "file" -> File(uri.path ?: "").inputStream().use { read(it, MAX_BYTES + 1) }
                .let { it to (it.size <= MAX_BYTES) }
            else -> throw IOException("unsupported scheme ${uri.scheme}")
        }
        if (bytes.isEmpty()) throw IOException("empty media")
        val ts = Ts(bytes)
        // The length comes only from the bytes read here. A file over MAX_BYTES (64 shl 20, 64
        // MiB), or a response without a Content-Length, gives 0 as a live stream would, whereas
        // LibVLC reports the length of a long file from its container.
        val length = if (!whole) 0L else ts.lengthMs() ?: mp4LengthMs(bytes) ?: mkvLengthMs(bytes) ?: 0L
        return Probe(length, ts.audio, ts.spu)
    }

    private fun http(url: String, userAgent: String?): Pair<ByteArray, Boolean> {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 10_000
        c.readTimeout = 20_000
        c.instanceFollowRedirects = true
        userAgent?.let { c.setRequestProperty("User-Agent", it) }
        try {
            if (c.responseCode >= 400) throw IOException("HTTP ${c.responseCode}")
            val size = c.contentLengthLong
            // Without a length (chunked) the stream may never end: only its head is read.
            val whole = size in 0..MAX_BYTES.toLong()
            return c.inputStream.use { read(it, if (whole) size.toInt() else HEAD_BYTES) } to whole
        } finally {
            c.disconnect()
        }
    }

    private fun read(input: InputStream, max: Int): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        val buf = ByteArray(64 shl 10)
        while (out.size() < max) {
            val n = input.read(buf, 0, minOf(buf.size, max - out.size()))
            if (n < 0) break
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }

    /** MP4: duration / timescale of the movie header ('mvhd'). */
    private fun mp4LengthMs(b: ByteArray): Long? {
        val i = indexOf(b, byteArrayOf('m'.code.toByte(), 'v'.code.toByte(), 'h'.code.toByte(), 'd'.code.toByte()))
        if (i < 0 || i + 36 > b.size) return null
        val v1 = b[i + 4].toInt() == 1
        val scale = int(b, if (v1) i + 24 else i + 16, 4)
        val dur = int(b, if (v1) i + 28 else i + 20, if (v1) 8 else 4)
        return if (scale > 0 && dur > 0) dur * 1000 / scale else null
    }

    /** Matroska: the segment's Duration (0x4489, a float in TimecodeScale units, 1 ms by default). */
    private fun mkvLengthMs(b: ByteArray): Long? {
        if (b.size < 4 || int(b, 0, 4) != 0x1A45DFA3L) return null
        val i = indexOf(b, byteArrayOf(0x44, 0x89.toByte()))
        if (i < 0 || i + 11 > b.size) return null
        val scaleAt = indexOf(b, byteArrayOf(0x2A, 0xD7.toByte(), 0xB1.toByte()))
        val n = if (scaleAt >= 0 && scaleAt + 4 < b.size) b[scaleAt + 3].toInt() and 0x0F else 0
        val scaleNs = if (n > 0 && scaleAt + 4 + n <= b.size) int(b, scaleAt + 4, n) else 1_000_000L
        val d = when (b[i + 2].toInt() and 0xFF) {
            0x84 -> java.lang.Float.intBitsToFloat(int(b, i + 3, 4).toInt()).toDouble()
            0x88 -> java.lang.Double.longBitsToDouble(int(b, i + 3, 8))
            else -> return null
        }
        return (d * scaleNs / 1_000_000).toLong().takeIf { it > 0 }
    }

    private fun indexOf(b: ByteArray, p: ByteArray): Int {
        outer@ for (i in 0..b.size - p.size) {
            for (j in p.indices) if (b[i + j] != p[j]) continue@outer
            return i
        }
        return -1
    }

    /** Big-endian unsigned integer of [n] bytes. */
    private fun int(b: ByteArray, at: Int, n: Int): Long {
        var v = 0L
        for (k in 0 until n) v = (v shl 8) or (b[at + k].toLong() and 0xFF)
        return v
    }

    /** MPEG-TS: the programme tables (for the streams) and the first and last PTS (for the length). */
    private class Ts(private val b: ByteArray) {
        val audio = mutableListOf<MediaPlayer.TrackDescription>()
        val spu = mutableListOf<MediaPlayer.TrackDescription>()
        private var firstPts = -1L
        private var lastPts = -1L

        init {
            if (b.size >= 376 && b[0].toInt() == 0x47 && b[188].toInt() == 0x47) scan()
        }

        fun lengthMs(): Long? = if (firstPts >= 0 && lastPts > firstPts) (lastPts - firstPts) / 90 else null

        private fun scan() {
            val pmtPids = mutableSetOf<Int>()
            var tablesRead = false
            var off = 0
            while (off + 188 <= b.size) {
                if (b[off].toInt() != 0x47) { off++; continue }
                val pid = ((b[off + 1].toInt() and 0x1F) shl 8) or (b[off + 2].toInt() and 0xFF)
                val start = b[off + 1].toInt() and 0x40 != 0
                val afc = (b[off + 3].toInt() shr 4) and 3
                var p = off + 4
                if (afc and 2 != 0) p += 1 + (b[p].toInt() and 0xFF)
                if (start && afc and 1 != 0 && p < off + 188) {
                    when {
                        pid == 0 -> pat(p + 1 + (b[p].toInt() and 0xFF), off + 188, pmtPids)
                        pid in pmtPids && !tablesRead -> { pmt(p + 1 + (b[p].toInt() and 0xFF), off + 188); tablesRead = true }
                        else -> pes(p, off + 188)
                    }
                }
                off += 188
            }
        }

        private fun pat(s: Int, end: Int, out: MutableSet<Int>) {
            if (s + 8 > end) return
            val len = ((b[s + 1].toInt() and 0x0F) shl 8) or (b[s + 2].toInt() and 0xFF)
            var i = s + 8
            while (i + 4 <= minOf(s + 3 + len - 4, end)) {
                val prog = ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF)
                if (prog != 0) out += ((b[i + 2].toInt() and 0x1F) shl 8) or (b[i + 3].toInt() and 0xFF)
                i += 4
            }
        }

        private fun pmt(s: Int, end: Int) {
            if (s + 12 > end) return
            val len = ((b[s + 1].toInt() and 0x0F) shl 8) or (b[s + 2].toInt() and 0xFF)
            val stop = minOf(s + 3 + len - 4, end)
            var i = s + 12 + (((b[s + 10].toInt() and 0x0F) shl 8) or (b[s + 11].toInt() and 0xFF))
            while (i + 5 <= stop) {
                val type = b[i].toInt() and 0xFF
                val pid = ((b[i + 1].toInt() and 0x1F) shl 8) or (b[i + 2].toInt() and 0xFF)
                val infoLen = ((b[i + 3].toInt() and 0x0F) shl 8) or (b[i + 4].toInt() and 0xFF)
                var lang: String? = null
                var subtitles = false
                var d = i + 5
                while (d + 2 <= minOf(i + 5 + infoLen, stop)) {
                    val tag = b[d].toInt() and 0xFF
                    val dl = b[d + 1].toInt() and 0xFF
                    if ((tag == 0x0A || tag == 0x59) && d + 5 <= stop) lang = String(b, d + 2, 3, Charsets.ISO_8859_1)
                    if (tag == 0x59) subtitles = true
                    d += 2 + dl
                }
                when {
                    type in AUDIO_TYPES -> audio += track(pid, audio.size, lang)
                    type == 0x06 && subtitles -> spu += track(pid, spu.size, lang)
                }
                i += 5 + infoLen
            }
        }

        private fun track(pid: Int, n: Int, lang: String?) =
            MediaPlayer.TrackDescription(pid, "Track ${n + 1}" + (lang?.let { " - [$it]" } ?: ""))

        private fun pes(p: Int, end: Int) {
            if (p + 14 > end || b[p].toInt() != 0 || b[p + 1].toInt() != 0 || b[p + 2].toInt() != 1) return
            val id = b[p + 3].toInt() and 0xFF
            if (id !in 0xC0..0xEF || (b[p + 7].toInt() and 0x80) == 0) return
            val q = p + 9
            val pts = ((b[q].toLong() and 0x0E) shl 29) or ((b[q + 1].toLong() and 0xFF) shl 22) or
                ((b[q + 2].toLong() and 0xFE) shl 14) or ((b[q + 3].toLong() and 0xFF) shl 7) or
                ((b[q + 4].toLong() and 0xFE) shr 1)
            if (firstPts < 0 || pts < firstPts) firstPts = pts
            if (pts > lastPts) lastPts = pts
        }

        private companion object {
            /** MPEG-1/2 audio, AAC, LATM, AC-3, E-AC-3. */
            val AUDIO_TYPES = setOf(0x03, 0x04, 0x0F, 0x11, 0x81, 0x87)
        }
    }
}
