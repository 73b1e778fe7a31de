/*
 * Keeps program reminders per profile in SQLite and picks the one due now. insert always stores
 * status NEW, setStatus changes it by id, and due filters list's rows for one profile. For
 * example, at nowMs 1000 a NEW reminder running 900 to 2000 is due, while one running 500 to 800
 * has ended.
 */
package com.lanmelia.client.data.remind

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** Program reminders stored in table program_reminds. */
class RemindDb private constructor(ctx: Context) :
    SQLiteOpenHelper(ctx.applicationContext, "program_remind.db", null, 1) {

    /**
     * Values for pr_status; insert writes NEW and due matches only NEW.
     */
    companion object {
        const val NEW = "new"
        const val NOTIFIED = "notified"
        const val PASSED = "passed"

        @Volatile
        private var inst: RemindDb? = null

        /**
         * Double-checked locking: the volatile field lets later calls skip the lock, and the
         * second null check stops two threads both creating a helper.
         */
        fun get(ctx: Context): RemindDb =
            inst ?: synchronized(this) { inst ?: RemindDb(ctx).also { inst = it } }
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS program_reminds(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "profile_id TEXT,channel_name TEXT,show_name TEXT,show_desc TEXT," +
                "stream_id TEXT,category_id TEXT,category_name TEXT," +
                "start_time TEXT,end_time TEXT,pr_status TEXT,direct_source TEXT)",
        )
    }

    /**
     * Because the CREATE uses IF NOT EXISTS, a version change keeps the existing table and rows as
     * they are.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = onCreate(db)
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = onCreate(db)

    /**
     * Returns a profile's rows newest id first, turning null columns into empty strings.
     */
    fun list(profile: String): List<ProgramRemind> = readableDatabase.rawQuery(
        "SELECT id,profile_id,channel_name,show_name,show_desc,stream_id,category_id," +
            "category_name,start_time,end_time,pr_status FROM program_reminds " +
            "WHERE profile_id=? ORDER BY id DESC",
        arrayOf(profile),
    ).use { c ->
        val out = mutableListOf<ProgramRemind>()
        while (c.moveToNext()) {
            out.add(
                ProgramRemind(
                    c.getLong(0), c.getString(1) ?: "", c.getString(2) ?: "",
                    c.getString(3) ?: "", c.getString(4) ?: "", c.getString(5) ?: "",
                    c.getString(6) ?: "", c.getString(7) ?: "", c.getString(8) ?: "",
                    c.getString(9) ?: "",
                    c.getString(10) ?: "",
                ),
            )
        }
        out
    }

    /**
     * r.id and r.status are ignored: the row id comes from AUTOINCREMENT and status always starts
     * as NEW.
     */
    fun insert(r: ProgramRemind) {
        writableDatabase.insert(
            "program_reminds",
            null,
            ContentValues().apply {
                put("profile_id", r.profile)
                put("channel_name", r.channel)
                put("show_name", r.show)
                put("show_desc", r.desc)
                put("stream_id", r.streamId)
                put("category_id", r.categoryId)
                put("category_name", r.categoryName)
                put("start_time", r.start)
                put("end_time", r.end)
                put("pr_status", NEW)
                put("direct_source", "")
            },
        )
    }

    /**
     * Any string is accepted; an id with no row changes nothing.
     */
    fun setStatus(id: Long, status: String) {
        writableDatabase.update(
            "program_reminds",
            ContentValues().apply { put("pr_status", status) },
            "id=?",
            arrayOf(id.toString()),
        )
    }

    /**
     * Removes one row by id; a missing id is a no-op.
     */
    fun delete(id: Long) {
        writableDatabase.delete("program_reminds", "id=?", arrayOf(id.toString()))
    }

    /** The earliest-starting NEW reminder whose start has passed but whose end has not, or null. */
    fun due(profile: String, nowMs: Long): ProgramRemind? =
        list(profile)
            .filter { it.status == NEW && it.startMs in 1..nowMs && it.endMs > nowMs }
            .minByOrNull { it.startMs }
}
