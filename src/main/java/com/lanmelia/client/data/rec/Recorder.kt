/*
 * Picks and lists the recording folder: a writable user-chosen path from Prefs, otherwise an
 * app-private movies folder, plus volume choices, file-name cleanup and a schedule check.
 */
package com.lanmelia.client.data.rec

import android.content.Context
import android.os.Environment
import com.lanmelia.client.data.local.Prefs
import java.io.File

object Recorder {
    private fun defaultDir(ctx: Context) = File(ctx.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "recordings")

    fun dir(ctx: Context): File {
        val chosen = Prefs.recPath(ctx)?.let { File(it) }
        // An unusable chosen path falls back to the default folder: one that is neither a
        // directory nor creatable, or not writable.
        val d = chosen?.let { if (it.isDirectory || it.mkdirs()) if (it.canWrite()) it else null else null } ?: defaultDir(ctx)
        d.mkdirs()
        return d
    }

    fun list(ctx: Context): List<File> =
        dir(ctx).listFiles { f -> f.isFile && f.name.endsWith(".ts") }?.sortedByDescending { it.lastModified() } ?: emptyList()

    /** Selectable destinations: app-private storage on up to three volumes. */
    fun locations(ctx: Context): List<Pair<String, File>> =
        ctx.getExternalFilesDirs(Environment.DIRECTORY_MOVIES).filterNotNull().take(3).mapIndexed { i, base ->
            val label = if (i == 0) "Internal" else "External$i"
            // Labels are by volume order, so the second and third volumes become "External1" and
            // "External2".
            label to File(base, "recordings").apply { mkdirs() }
        }

    /** Starts the background watcher if any scheduled recording has not yet ended. */
    fun watchSchedule(ctx: Context) {
        // Only entries whose end time is still ahead count.
        if (RecDb.get(ctx).scheduled().any { it.endMs > System.currentTimeMillis() }) {
            RecordingService.watch(ctx)
        }
    }

    /**
     * For example, "Match: A vs B!" becomes "Match A vs B"; a name left blank becomes "rec".
     */
    fun safeName(s: String) = s.replace(Regex("[^A-Za-z0-9-_ ]"), "").trim().ifBlank { "rec" }.take(60)
}
