/*
 * Opens the local SQLite store of live streams, films, series, their categories, resume positions,
 * EPG data and favourites. A new file gets every table from DDL. An upgrade reruns the same DDL,
 * where IF NOT EXISTS adds only missing tables, and then migrates fav. Each open then ensures the
 * lookup indexes. Every content column is TEXT, so numeric comparisons or ordering need a cast.
 */
package com.lanmelia.client.data.xtream

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Database locale dei contenuti su SQLite.
 */
class ContentDb(context: Context) : SQLiteOpenHelper(context, NAME, null, VERSION) {
    init { setWriteAheadLoggingEnabled(true) }   // WAL: letture concorrenti durante le scritture
    override fun onCreate(db: SQLiteDatabase) = createAll(db)
    /**
     * createAll never alters existing tables, so a column change needs its own ALTER here. The
     * ALTER sits in runCatching for one case: a pre-v8 file with no fav table gets fav from
     * createAll with fav_profile_id already present, and the ALTER then fails on the duplicate
     * column.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // crea le tabelle mancanti
        createAll(db)
        // v8: colonna profilo nei preferiti
        if (oldVersion < 8) runCatching { db.execSQL("ALTER TABLE fav ADD COLUMN fav_profile_id TEXT") }
    }
    /**
     * onOpen runs on every open, after onCreate or onUpgrade. Each file therefore gets these
     * indexes whichever path built it. They serve lookups by category_id and by id.
     */
    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        // indici idempotenti, creati a ogni apertura
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_liststreams_cat ON liststreams(category_id)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_liststreams_id ON liststreams(stream_id)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_vods_cat ON vods(category_id)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_vods_id ON vods(stream_id)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_series_cat ON series(category_id)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_series_id ON series(series_id)")
    }
    private fun createAll(db: SQLiteDatabase) { for (s in DDL) db.execSQL(s) }
    // un downgrade lascia il database com'è
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    /**
     * Raising VERSION makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion.
     * A stored version above 8 goes to the empty onDowngrade, not the default, which throws.
     */
    companion object { const val NAME = "s_xciptv.db"; const val VERSION = 8
        /**
         * The category tables have no key or unique constraint, so the schema accepts repeated
         * rows for one category_id.
         */
        val DDL = listOf(
            "CREATE TABLE IF NOT EXISTS liststreams(num TEXT,name TEXT,stream_type TEXT,stream_id TEXT,stream_icon TEXT,epg_channel_id TEXT,added TEXT,category_id TEXT,custom_sid TEXT,tv_archive TEXT,direct_source TEXT,tv_archive_duration TEXT)",
            "CREATE TABLE IF NOT EXISTS vods(num TEXT,name TEXT,stream_type TEXT,stream_id TEXT,stream_icon TEXT,rating TEXT,rating_5based TEXT,added TEXT,category_id TEXT,container_extension TEXT,custom_sid TEXT,direct_source TEXT)",
            "CREATE TABLE IF NOT EXISTS series(num TEXT,name TEXT,series_id TEXT,cover TEXT,plot TEXT,casting TEXT,director TEXT,genre TEXT,releaseDate TEXT,last_modified TEXT,rating TEXT,rating_5based TEXT,backdrop_path TEXT,youtube_trailer TEXT,episode_run_time TEXT,category_id TEXT)",
            "CREATE TABLE IF NOT EXISTS vod_category(category_id TEXT,category_name TEXT,parent_id TEXT)",
            "CREATE TABLE IF NOT EXISTS tv_category(category_id TEXT,category_name TEXT,parent_id TEXT)",
            "CREATE TABLE IF NOT EXISTS series_category(category_id TEXT,category_name TEXT,parent_id TEXT)",
            // resume: posizioni di riproduzione per stream_id e player
            "CREATE TABLE IF NOT EXISTS resume(resumeid INTEGER PRIMARY KEY AUTOINCREMENT,stream_id TEXT,player TEXT,position TEXT)",
            // EPG
            "CREATE TABLE IF NOT EXISTS epg_channel(id TEXT,display_name TEXT,epg_ch_icon TEXT)",
            "CREATE TABLE IF NOT EXISTS epg_programme(id INTEGER PRIMARY KEY AUTOINCREMENT,stop TEXT,start TEXT,channel TEXT,epg_title TEXT,epg_desc TEXT)",
            // preferiti e profili dei preferiti
            "CREATE TABLE IF NOT EXISTS fav(id INTEGER PRIMARY KEY AUTOINCREMENT,stream_id TEXT,fav_profile_id TEXT,stream_type TEXT)",
            "CREATE TABLE IF NOT EXISTS fav_profiles(id INTEGER PRIMARY KEY AUTOINCREMENT,isactive TEXT,name TEXT)")
    }
}
