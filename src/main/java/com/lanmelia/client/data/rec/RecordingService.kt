package com.lanmelia.client.data.rec

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.lanmelia.client.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger

/**
 * Foreground service that copies live streams into `.ts` files in [Recorder.dir]. [start] records
 * a channel now until [stop]; [watch] arms the "Agendado" rows of [RecDb], each recorded from its
 * start until its end. A row turns "Recording Now" with its file path before the first byte is
 * written (so [RecDb.adoptFiles] never takes the partial file), then "Gravado".
 */
class RecordingService : Service() {

    companion object {
        private const val ACTION_STOP = "com.lanmelia.client.rec.STOP"
        private const val ACTION_WATCH = "com.lanmelia.client.rec.WATCH"
        private const val CHANNEL = "recordings"
        private const val NOTE_ID = 4101

        /** Records [url] from now until [stop], in a new "Recording Now" row titled [title]. */
        fun start(ctx: Context, url: String, title: String) = ContextCompat.startForegroundService(ctx,
            Intent(ctx, RecordingService::class.java).putExtra("url", url).putExtra("title", title))

        /** Stops the recordings in progress; scheduled rows stay armed. */
        fun stop(ctx: Context) = ContextCompat.startForegroundService(ctx,
            Intent(ctx, RecordingService::class.java).setAction(ACTION_STOP))

        /** (Re)arms the scheduled rows, e.g. after one was added. */
        fun watch(ctx: Context) = ContextCompat.startForegroundService(ctx,
            Intent(ctx, RecordingService::class.java).setAction(ACTION_WATCH))
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val recordings = SupervisorJob(scope.coroutineContext[Job])
    private val active = AtomicInteger()
    private var watcher: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW).setName("Gravações").build())
        startForeground(NOTE_ID, NotificationCompat.Builder(this, CHANNEL).setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Gravações").setOngoing(true).build())
        val db = RecDb.get(this)
        synchronized(this) {
            when (intent?.action) {
                ACTION_STOP -> recordings.cancelChildren()
                // A new watcher replaces the old one, so a row added earlier than the awaited one
                // is not missed.
                ACTION_WATCH -> { watcher?.cancel(); watcher = scope.launch { watchSchedule(db) }
                    .also { it.invokeOnCompletion { synchronized(this) { stopIfIdle() } } } }
                else -> intent?.getStringExtra("url")?.let { url ->
                    val title = intent.getStringExtra("title") ?: "rec"
                    val id = db.insert(title, "", url, RecDb.RECORDING_NOW, 0, RecDb.format(System.currentTimeMillis()))
                    record(db, id, title, url, Long.MAX_VALUE)
                }
            }
            stopIfIdle()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /** Waits for each scheduled row's start and records it until its end; ends when none is left. */
    private suspend fun watchSchedule(db: RecDb) {
        while (true) {
            val now = System.currentTimeMillis()
            val rows = db.scheduled().filter { it.endMs > now }
            // A row whose start has passed is recorded for what is left of it.
            rows.filter { it.startMs <= now }.forEach { synchronized(this) { record(db, it.id, it.title, it.stream, it.endMs) } }
            val next = rows.filter { it.startMs > now }.minOfOrNull { it.startMs } ?: return
            delay(next - now)
        }
    }

    private fun record(db: RecDb, id: Long, title: String, url: String, endMs: Long) {
        val file = File(Recorder.dir(this), "${Recorder.safeName(title)}-${System.currentTimeMillis()}.ts")
        db.setStatus(id, RecDb.RECORDING_NOW)
        db.setPath(id, file.absolutePath)
        active.incrementAndGet()
        RecordingState.running.value = true
        scope.launch(recordings) {
            // Stop, the end time or a failed read all end the copy; the row is then finished.
            runCatching { withTimeoutOrNull(endMs - System.currentTimeMillis()) { copy(url, file) } }
            db.setStatus(id, RecDb.RECORDED)
            synchronized(this@RecordingService) {
                if (active.decrementAndGet() == 0) RecordingState.running.value = false
                stopIfIdle()
            }
        }
    }

    private suspend fun copy(url: String, file: File) {
        // An HLS address would give a playlist, so the server is asked for the MPEG-TS stream.
        val conn = URL(url.replace(Regex("\\.m3u8$"), ".ts")).openConnection()
        conn.connectTimeout = 10_000; conn.readTimeout = 15_000
        conn.getInputStream().use { input ->
            FileOutputStream(file).use { out ->
                val buf = ByteArray(64 * 1024)
                while (currentCoroutineContext().isActive) {
                    val n = input.read(buf); if (n < 0) break
                    out.write(buf, 0, n)
                }
            }
        }
    }

    private fun stopIfIdle() {
        if (active.get() == 0 && watcher?.isActive != true) stopSelf()
    }
}
