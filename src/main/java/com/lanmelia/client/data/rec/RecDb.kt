/*
 * Keeps one SQLite table of recordings and maps its rows to Rec. Each row holds a title, file
 * path, stream, status text, a length in minutes stored as text and a formatted date. Callers get
 * the instance through the singleton get(), which is built on the application context. The status
 * strings SCHEDULED, RECORDING_NOW and RECORDED select rows, and adoptFiles registers unknown
 * files as RECORDED. Dates are written and parsed through one per-thread SimpleDateFormat pattern,
 * so stored dates depend on the default locale.
 */
package com.lanmelia.client.data.rec

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Base de dados SQLite local da app (gravações e agendamentos) */
class RecDb private constructor(ctx: Context) : SQLiteOpenHelper(ctx.applicationContext, "recorder.db", null, 6) {

    override fun onCreate(db: SQLiteDatabase) {
        // length is a TEXT column, so insert converts the minutes to a string and rows parses them
        // back.
        db.execSQL("CREATE TABLE IF NOT EXISTS recordings(id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, path TEXT, stream TEXT, status TEXT, length TEXT, date TEXT)")
    }
    /**
     * Upgrades and downgrades only rerun CREATE TABLE IF NOT EXISTS, so an existing recordings
     * table keeps its columns and its data.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = onCreate(db)
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = onCreate(db)

    private fun rows(sel: String?, args: Array<String>?): List<Rec> {
        // sel is pasted into the SQL text while values go through args, and the newest id comes
        // first.
        readableDatabase.rawQuery("SELECT id,title,path,stream,status,length,date FROM recordings ${sel ?: ""} ORDER BY id DESC", args).use { c ->
            val out = ArrayList<Rec>()
            // Null columns become "" and a length that is not an integer becomes 0.
            while (c.moveToNext()) out += Rec(c.getLong(0), c.getString(1) ?: "", c.getString(2) ?: "",
                c.getString(3) ?: "", c.getString(4) ?: "", c.getString(5)?.toIntOrNull() ?: 0, c.getString(6) ?: "")
            return out
        }
    }

    /**
     * Builds one placeholder per status, so two statuses give IN (?,?).
     */
    fun byStatus(vararg status: String): List<Rec> =
        rows("WHERE status IN (${status.joinToString(",") { "?" }})", arrayOf(*status))

    fun scheduled(): List<Rec> = byStatus(SCHEDULED)

    fun insert(title: String, path: String, stream: String, status: String, lengthMin: Int, date: String): Long {
        val cv = ContentValues().apply {
            put("title", title); put("path", path); put("stream", stream)
            put("status", status); put("length", lengthMin.toString()); put("date", date)
        }
        // Returns the new row id, or -1 if the insert fails.
        return writableDatabase.insert("recordings", null, cv)
    }

    fun setStatus(id: Long, status: String) {
        writableDatabase.update("recordings", ContentValues().apply { put("status", status) }, "id=?", arrayOf(id.toString()))
    }

    fun setPath(id: Long, path: String) {
        writableDatabase.update("recordings", ContentValues().apply { put("path", path) }, "id=?", arrayOf(id.toString()))
    }

    fun delete(rec: Rec) {
        writableDatabase.delete("recordings", "id=?", arrayOf(rec.id.toString()))
        // A failed file deletion is ignored, and the row is already gone by then.
        if (rec.path.isNotBlank()) runCatching { File(rec.path).delete() }
    }

    /** Adota ficheiros existentes ainda não registados como gravações concluídas */
    fun adoptFiles(files: List<File>) {
        // Scheduled rows are not in this set, so a file whose path matches only a scheduled row is
        // still adopted.
        val known = byStatus(RECORDED, RECORDING_NOW).map { it.path }.toSet()
        // Matching is by absolute path. An adopted file gets its name without extension as title,
        // no stream, length 0 and its modification time as date.
        files.filter { it.absolutePath !in known }.forEach { f ->
            insert(f.nameWithoutExtension, f.absolutePath, "", RECORDED, 0, format(f.lastModified()))
        }
    }

    companion object {
        const val SCHEDULED = "Agendado"
        const val RECORDING_NOW = "Recording Now"
        const val RECORDED = "Gravado"

        @Volatile private var inst: RecDb? = null
        /**
         * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
         */
        private val fmt = object : ThreadLocal<SimpleDateFormat>() {
            override fun initialValue(): SimpleDateFormat = SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.getDefault())
        }

        fun format(ms: Long): String = fmt.get()!!.format(Date(ms))
        /**
         * Text that cannot be parsed gives 0, which Rec then uses as startMs.
         */
        fun parse(s: String): Long = runCatching { fmt.get()!!.parse(s)?.time }.getOrNull() ?: 0L

        fun get(ctx: Context): RecDb = inst ?: synchronized(this) {
            inst ?: RecDb(ctx).also { inst = it }
        }
    }
}
