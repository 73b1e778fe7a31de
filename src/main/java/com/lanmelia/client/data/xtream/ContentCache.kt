/*
 * Keeps a local SQLite copy of the Xtream catalogs (live channels, VOD, series) and answers the
 * app's list, lookup and search queries from it. A sync downloads each target's category JSON and
 * stream JSON to temporary files in the cache directory. It then streams both into the tables
 * inside one transaction, so a body that fails to parse leaves the previous rows in place. Ready
 * flags and a per-type progress flow tell the UI which tabs have data, and bind ties the tables to
 * one baseUrl|username owner, purging them when that owner changes. The mutex serializes bind,
 * sync rounds, the one-time legacy import and table clearing; the query functions read the
 * database on Dispatchers.IO without taking it.
 */
package com.lanmelia.client.data.xtream

import android.database.Cursor
import android.util.Log
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.lanmelia.client.Services
import com.lanmelia.client.data.local.FavoritesStore
import com.lanmelia.client.ui.home.ContentType
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Cache locale dei cataloghi Xtream (live/vod/serie) su SQLite nativo.
 * I cataloghi vengono scaricati su file e importati in streaming.
 */
object ContentCache {

    /**
     * Describes one catalog kind: its stream table and category table, the API actions that fetch
     * its list and its categories, the id column used for lookups, and the columns filled on
     * insert. The cols list is the full set stored on insert, wider than the *_COLS projections
     * that are read back.
     */
    enum class SyncTarget(
        val streams: String, val cats: String,
        val listAction: String, val catAction: String, val idCol: String, val cols: List<String>,
    ) {
        LIVE(
            "liststreams", "tv_category", "get_live_streams", "get_live_categories", "stream_id",
            listOf("num", "name", "stream_type", "stream_id", "stream_icon", "epg_channel_id", "added", "category_id", "custom_sid", "tv_archive", "direct_source", "tv_archive_duration"),
        ),
        VOD(
            "vods", "vod_category", "get_vod_streams", "get_vod_categories", "stream_id",
            listOf("num", "name", "stream_type", "stream_id", "stream_icon", "rating", "rating_5based", "added", "category_id", "container_extension", "custom_sid", "direct_source"),
        ),
        SERIES(
            "series", "series_category", "get_series", "get_series_categories", "series_id",
            listOf("num", "name", "series_id", "cover", "plot", "casting", "director", "genre", "releaseDate", "last_modified", "rating", "rating_5based", "backdrop_path", "youtube_trailer", "episode_run_time", "category_id"),
        ),
    }

    /**
     * The column order here must match the positional getString indexes in live(); for example,
     * index 7 is tv_archive_duration, which live() parses as an Int.
     */
    private const val LIVE_COLS = "num,name,stream_id,stream_icon,epg_channel_id,category_id,tv_archive,tv_archive_duration"
    private const val VOD_COLS = "num,name,stream_id,stream_icon,container_extension,rating,category_id,added"
    private const val SERIES_COLS = "num,name,series_id,cover,plot,rating,category_id,last_modified"
    /**
     * Catalog freshness window: 6 h × 3600 s × 1000 = 21,600,000 ms since the last successful sync
     * of a target.
     */
    private const val TTL_MS = 6 * 60 * 60 * 1000L
    private const val KEY_OWNER = "catalog_owner" // account proprietario della cache su disco

    // scope dedicato su IO: il fallimento di un job non cancella gli altri
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile var liveReady = false; private set
    @Volatile var vodReady = false; private set
    @Volatile var seriesReady = false; private set

    /** "Pronta" significa avere le righe del catalogo in cache. */
    fun ready(type: ContentType) = when (type) {
        ContentType.LIVE -> liveReady
        ContentType.VOD -> vodReady
        ContentType.SERIES -> seriesReady
    }

    internal fun syncTarget(type: ContentType) = when (type) {
        ContentType.LIVE -> SyncTarget.LIVE
        ContentType.VOD -> SyncTarget.VOD
        ContentType.SERIES -> SyncTarget.SERIES
    }

    private fun setReady(t: SyncTarget, v: Boolean) {
        when (t) {
            SyncTarget.LIVE -> liveReady = v
            SyncTarget.VOD -> vodReady = v
            SyncTarget.SERIES -> seriesReady = v
        }
    }

    /** Fase di sincronizzazione per tab. */
    enum class Phase { WAITING, DOWNLOADING, SAVING, DONE }
    /**
     * Maps each tab to its latest sync phase; a tab that has never synced has no entry.
     */
    private val _progress = MutableStateFlow<Map<ContentType, Phase>>(emptyMap())
    val progress: StateFlow<Map<ContentType, Phase>> = _progress

    private fun setPhase(t: SyncTarget, p: Phase) {
        val type = when (t) {
            SyncTarget.LIVE -> ContentType.LIVE
            SyncTarget.VOD -> ContentType.VOD
            SyncTarget.SERIES -> ContentType.SERIES
        }
        // update merges the new pair atomically, so parallel syncs of different targets don't
        // overwrite each other's entries.
        _progress.update { it + (type to p) }
    }

    /** Serializza i giri di sincronizzazione e la pulizia delle tabelle. */
    internal val mutex = Mutex()

    /** Connessione riusata al DB dei cataloghi. */
    internal val db by lazy {
        // Opened on first use and then shared by sync, import and all queries.
        ContentDb(Services.appContext).writableDatabase
    }

    /**
     * Holds the cache owner, the per-target last-sync timestamps and the legacy-import flag.
     */
    private val meta get() = Services.appContext.getSharedPreferences("device", android.content.Context.MODE_PRIVATE)

    /** Azzera lo stato in memoria e il proprietario della cache, poi svuota le tabelle in background. */
    fun clear() {
        // The flags and the owner reset immediately. The table deletes wait for the mutex, so they
        // run after any sync in progress, and reset the flags that such a sync set meanwhile.
        prefetchStarted = false
        liveReady = false; vodReady = false; seriesReady = false
        meta.edit().remove(KEY_OWNER).apply()
        scope.launch {
            mutex.withLock {
                for (t in SyncTarget.values()) {
                    db.execSQL("DELETE FROM ${t.streams}")
                    db.execSQL("DELETE FROM ${t.cats}")
                    setReady(t, false)
                }
            }
        }
    }

    /** Ricarica il catalogo in background forzando il download di tutti i tab. */
    fun refresh(session: Session) {
        // Binding runs under the same lock as the sync, so an account switch purges the old rows
        // before the forced download starts.
        scope.launch {
            mutex.withLock {
                bind(session)
                syncAll(session, force = true)
            }
        }
    }

    /** Avvia una sola volta la sincronizzazione iniziale del catalogo. */
    @Volatile var prefetchStarted = false; private set
    /**
     * The check-and-set is not atomic with the launch; only clear() resets the flag, which lets
     * prefetch run again.
     */
    fun prefetch(session: Session) {
        if (prefetchStarted) return
        prefetchStarted = true
        scope.launch {
            mutex.withLock {
                bind(session)
                syncAll(session, force = false)
                // The import runs after the sync so the catalog tables are filled, which
                // resolveType needs in order to match legacy ids.
                importLegacyUserData()
            }
        }
    }

    /**
     * Allinea la cache all'account corrente. Cambia account → DELETE delle tabelle prima di
     * ricalcolare i flag di pronto. Account sconosciuto = la cache presente gli viene
     * attribuita senza purge.
     */
    internal fun bind(session: Session) {
        // The owner key joins both values, so the same username on a different server counts as a
        // different owner.
        val owner = "${session.baseUrl}|${session.username}"
        val prev = meta.getString(KEY_OWNER, null)
        when {
            // With no stored owner, existing rows are kept and attributed to this session.
            prev == null -> meta.edit().putString(KEY_OWNER, owner).apply()
            prev != owner -> {
                for (t in SyncTarget.values()) {
                    db.execSQL("DELETE FROM ${t.streams}")
                    db.execSQL("DELETE FROM ${t.cats}")
                }
                meta.edit().putString(KEY_OWNER, owner).apply()
            }
            else -> Unit // stessa coppia baseUrl+username: tabelle già del proprietario
        }
        // A tab is ready only when both its stream table and its category table have at least one
        // row.
        for (t in SyncTarget.values()) setReady(t, count(t.streams) > 0 && count(t.cats) > 0)
    }

    internal suspend fun syncAll(session: Session, force: Boolean) {
        val now = System.currentTimeMillis()
        // A target is due when forced, when it is not ready, or when its last sync is older than
        // TTL_MS; a missing timestamp reads as 0, so it is always due.
        val due = SyncTarget.values().filter { t ->
            force || !isReady(t) ||
                now - meta.getLong("catalog_sync_${t.name}", 0) > TTL_MS
        }
        if (due.isEmpty()) return
        // se i tab scaduti sono comunque già pronti, l'aggiornamento attende un poco
        if (!force && due.all { isReady(it) }) delay(4000)
        // Each target syncs in parallel on the shared scope; runCatching keeps one target's
        // exception from failing the awaits of the others, and the round ends only after all of
        // them finish.
        due.map { t -> scope.async { runCatching { sync(session, t) } } }.forEach { it.await() }
    }

    /**
     * Importa una sola volta i dati dell'app originale presenti nel DB: preferiti (profili
     * compresi) e "continua a guardare". Ricava il tipo (live/film/serie) dall'id grazie alle
     * tabelle di catalogo presenti in cache.
     */
    internal fun importLegacyUserData() {
        // The flag is stored before the work, so an import that throws is not attempted again.
        if (meta.getBoolean("legacy_userdata_v1", false)) return
        meta.edit().putBoolean("legacy_userdata_v1", true).apply()
        try {
            val ctx = Services.appContext

            // 1) profili dell'app originale
            data class LegacyProfile(val id: String?, val name: String?, val active: String?)
            val legacyProfiles = mutableListOf<LegacyProfile>()
            // Reads the profile, favorite and resume tables of the same database that holds the
            // catalogs.
            db.rawQuery("SELECT id, name, isactive FROM fav_profiles ORDER BY id", null).use { c ->
                while (c.moveToNext()) legacyProfiles += LegacyProfile(c.getString(0), c.getString(1), c.getString(2))
            }

            // 2) preferiti (ogni riga è già legata al suo profilo via fav_profile_id)
            data class LegacyFav(val streamId: Long?, val profileId: String?, val type: String?)
            val legacyFavs = mutableListOf<LegacyFav>()
            db.rawQuery("SELECT stream_id, fav_profile_id, stream_type FROM fav", null).use { c ->
                while (c.moveToNext()) legacyFavs += LegacyFav(c.getString(0)?.toLongOrNull(), c.getString(1), c.getString(2))
            }

            // 3) continua a guardare (resume) — corrisponde ai nostri "recenti" vod
            val legacyResume = mutableListOf<Pair<Long?, Long?>>()
            db.rawQuery("SELECT stream_id, position FROM resume ORDER BY resumeid", null).use { c ->
                while (c.moveToNext()) legacyResume += c.getString(0)?.toLongOrNull() to c.getString(1)?.toLongOrNull()
            }

            // With no favorites and no resume rows there is nothing to import.
            if (legacyFavs.isEmpty() && legacyResume.isEmpty()) return

            // Raggruppa i preferiti per profilo originale e ricrea i nostri profili col suo
            // nome, così ogni preferito atterra nel profilo corretto (non tutto nel default).
            val names = legacyProfiles.associate { it.id to (it.name?.trim()?.takeIf { n -> n.isNotBlank() } ?: "Default") }
            // Favorites whose profile id is not found fall into the name of the first profile in
            // id order, or "Default" if there are no profiles.
            val defaultName = names.values.firstOrNull() ?: "Default"
            // Returns the hinted type only when the id exists in that catalog table. Example: raw
            // "movie" with an id found only in liststreams gives candidates [LIVE], so the VOD
            // hint loses and LIVE is returned. With no candidates the hint itself is returned, and
            // it may be null.
            fun resolveType(id: Long, raw: String?): ContentType? {
                val r = raw?.lowercase().orEmpty()
                val hint = when {
                    "live" in r || r == "tv" || r == "radio" -> ContentType.LIVE
                    "series" in r || "show" in r -> ContentType.SERIES
                    "vod" in r || "movie" in r -> ContentType.VOD
                    else -> null
                }
                // il tipo indicato vale solo se l'id c'è davvero in quella tabella di catalogo,
                // altrimenti si prende il tipo reale dell'id
                val candidates = buildList {
                    if (hasRow(id, "vods", "stream_id")) add(ContentType.VOD)
                    if (hasRow(id, "liststreams", "stream_id")) add(ContentType.LIVE)
                    if (hasRow(id, "series", "series_id")) add(ContentType.SERIES)
                }
                // With no usable hint and several candidate tables, the order VOD, LIVE, SERIES
                // decides.
                return when {
                    hint != null && hint in candidates -> hint
                    candidates.isEmpty() -> hint
                    else -> candidates.first()
                }
            }

            // Favorites without a parsable stream id are dropped before grouping.
            val byProfile = legacyFavs
                .filter { it.streamId != null }
                .groupBy { names[it.profileId] ?: defaultName }

            for ((name, rows) in byProfile) {
                // Favorites in the "Default" group select the existing Default profile instead of
                // creating one.
                if (name != "Default") FavoritesStore.addProfile(ctx, name)
                else FavoritesStore.setCurrentProfile(ctx, "Default")
                for (f in rows) {
                    val id = f.streamId ?: continue
                    // Favorites whose type can't be resolved are skipped.
                    val type = resolveType(id, f.type) ?: continue
                    // toggle is called only when the id is not already in that type's favorites,
                    // so duplicate legacy rows are applied once.
                    if (id !in FavoritesStore.ids(ctx, type)) FavoritesStore.toggle(ctx, type, id)
                }
            }
            // lascia attivo il profilo risultato attivo nell'app originale
            val activeName = legacyProfiles.firstOrNull { it.active.equals("yes", true) || it.active == "1" || it.active.equals("true", true) }?.name
            // The switch happens only if a profile with that exact name exists, so a profile
            // stored as a blank-named Default is not matched by its raw name.
            if (activeName != null && activeName in FavoritesStore.profiles(ctx)) FavoritesStore.setCurrentProfile(ctx, activeName)

            val sp = ctx.getSharedPreferences("resume", android.content.Context.MODE_PRIVATE)
            // Example: a resume row (42, 90000) stores 90000 under "vod_42" unless that key
            // exists, and adds 42 to the VOD recents; null or zero positions are ignored.
            for ((sidL, posL) in legacyResume) {
                val sid = sidL ?: continue
                val pos = posL ?: 0L
                if (pos > 0) {
                    val key = "vod_$sid"
                    // salva la posizione originale solo se non esiste già un resume
                    if (!sp.contains(key)) sp.edit().putLong(key, pos).apply()
                    FavoritesStore.addRecent(ctx, ContentType.VOD, sid)
                }
            }
        } catch (t: Throwable) {
            // Any failure ends the import with a warning; whatever was imported before it stays.
            Log.w("ContentCache", "import dati originale fallito", t)
        }
    }

    /** L'id esiste in questa tabella di catalogo? (gate per non importare preferiti incoerenti). */
    private fun hasRow(id: Long, table: String, col: String): Boolean =
        db.rawQuery("SELECT 1 FROM $table WHERE $col=? LIMIT 1", arrayOf(id.toString())).use { it.moveToFirst() }

    private fun isReady(t: SyncTarget) = when (t) {
        SyncTarget.LIVE -> liveReady; SyncTarget.VOD -> vodReady
        SyncTarget.SERIES -> seriesReady
    }

    /**
     * Downloads finish before the transaction opens, so no network wait happens while the database
     * is locked.
     */
    internal suspend fun sync(session: Session, target: SyncTarget) {
        val ctx = Services.appContext
        // The file names come from the action strings, so each target writes to its own temporary
        // files even when targets sync in parallel.
        val catTmp = File(ctx.cacheDir, "sync_${target.catAction}.json")
        val streamsTmp = File(ctx.cacheDir, "sync_${target.listAction}.json")
        val t0 = System.currentTimeMillis()
        setPhase(target, Phase.DOWNLOADING)
        try {
            download(session, target.catAction, catTmp)
            download(session, target.listAction, streamsTmp)
            val tDl = System.currentTimeMillis()
            setPhase(target, Phase.SAVING)
            db.beginTransaction()
            try {
                // droppa gli indici prima dell'inserimento e li ricrea alla fine
                val indexes = indexes(target)
                // Dropping the indexes avoids updating them on every insert; they are rebuilt once
                // after the bulk load.
                indexes.forEach { (name, _) -> db.execSQL("DROP INDEX IF EXISTS $name") }
                // Deleting inside the transaction means that if parsing throws, endTransaction
                // without success rolls back and the old rows return.
                db.execSQL("DELETE FROM ${target.cats}")
                insertArray(catTmp, target.cats, listOf("category_id", "category_name", "parent_id"))
                db.execSQL("DELETE FROM ${target.streams}")
                insertArray(streamsTmp, target.streams, target.cols)
                indexes.forEach { (_, sql) -> db.execSQL(sql) }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            // The timestamp is written only after a commit; a failed sync keeps the old value, so
            // the next syncAll finds the target due again.
            meta.edit().putLong("catalog_sync_${target.name}", System.currentTimeMillis()).apply()
            // Unlike bind, readiness here checks only the stream table.
            setReady(target, count(target.streams) > 0)
            setPhase(target, Phase.DONE)
            val tOk = System.currentTimeMillis()
            android.util.Log.i("ContentCache", "sync ${target.name}: download ${tDl - t0} ms, inserimento ${tOk - tDl} ms, righe ${count(target.streams)}")
        } catch (e: Exception) {
            android.util.Log.w("ContentCache", "sync ${target.name} fallita", e)
            setPhase(target, Phase.DONE) // niente barre pendenti
            // The rethrown exception reaches the runCatching in syncAll.
            throw e
        } finally {
            // The temporary files are removed on both success and failure.
            catTmp.delete(); streamsTmp.delete()
        }
    }

    /**
     * Each pair holds an index name for the DROP and its CREATE statement, on the category column
     * and on the id column that lookups filter by.
     */
    private fun indexes(target: SyncTarget): List<Pair<String, String>> = when (target) {
        SyncTarget.LIVE -> listOf(
            "idx_liststreams_cat" to "CREATE INDEX IF NOT EXISTS idx_liststreams_cat ON liststreams(category_id)",
            "idx_liststreams_id" to "CREATE INDEX IF NOT EXISTS idx_liststreams_id ON liststreams(stream_id)",
        )
        SyncTarget.VOD -> listOf(
            "idx_vods_cat" to "CREATE INDEX IF NOT EXISTS idx_vods_cat ON vods(category_id)",
            "idx_vods_id" to "CREATE INDEX IF NOT EXISTS idx_vods_id ON vods(stream_id)",
        )
        SyncTarget.SERIES -> listOf(
            "idx_series_cat" to "CREATE INDEX IF NOT EXISTS idx_series_cat ON series(category_id)",
            "idx_series_id" to "CREATE INDEX IF NOT EXISTS idx_series_id ON series(series_id)",
        )
    }

    // ----- download & import in streaming -----

    /** Attende che il tab sia pronto o che scada il timeout. */
    suspend fun awaitReady(type: ContentType, timeoutMs: Long): Boolean {
        // Polls every 150 ms. Example: a 1000 ms timeout checks about seven times, then returns
        // the flag's current value, which may still be false.
        val end = System.currentTimeMillis() + timeoutMs
        while (!ready(type) && System.currentTimeMillis() < end) kotlinx.coroutines.delay(150)
        return ready(type)
    }

    private suspend fun download(session: Session, action: String, to: File) {
        // The response body is copied to a file instead of being held in memory, and use closes
        // the response afterwards.
        val response = Services.xtream.raw(session, action)
        response.use { resp ->
            FileOutputStream(to).use { out -> resp.byteStream().copyTo(out) }
        }
    }

    private fun insertArray(file: File, table: String, cols: List<String>) {
        // nome campo JSON → indice colonna (da 1), con alias
        val idx = HashMap<String, Int>()
        // Statement bind indexes in SQLite start at 1, so the column at list position 0 gets index
        // 1.
        cols.forEachIndexed { i, c -> idx[c] = i + 1 }
        // Maps the JSON names "cast" and "release_date" to the columns of their variants. Example:
        // in SERIES, "casting" is at position 5, so both "casting" and "cast" bind index 6; LIVE
        // has no "casting", so the alias gets -1 and is removed below.
        idx["cast"] = idx["casting"] ?: -1
        idx["release_date"] = idx["releaseDate"] ?: -1
        // alias senza colonna corrispondente (-1): non vanno mappati
        idx.values.removeAll { it < 0 }

        // One placeholder per column, compiled once and reused for every row.
        val sql = "INSERT INTO $table(${cols.joinToString(",")}) VALUES (${cols.joinToString(",") { "?" }})"
        val stmt = db.compileStatement(sql)

        stmt.use { file.bufferedReader().use { br ->
            val reader = JsonReader(br)
            reader.isLenient = true
            // A body that is not an array (an error or auth-failure object) throws, so sync's
            // transaction rolls back the DELETE and the cached rows stay.
            if (reader.peek() != JsonToken.BEGIN_ARRAY) error("$table: a resposta não é uma lista")
            reader.beginArray()
            while (reader.hasNext()) {
                // Array elements that are not objects are skipped without inserting a row.
                if (reader.peek() != JsonToken.BEGIN_OBJECT) { reader.skipValue(); continue }
                // Clearing the bindings makes fields absent from this object insert as NULL
                // instead of repeating the previous row's values.
                stmt.clearBindings()
                reader.beginObject()
                while (reader.hasNext()) {
                    // Unknown fields are skipped; if a key repeats within an object, the last
                    // value binds.
                    val col = idx[reader.nextName()]
                    if (col == null) { reader.skipValue(); continue }
                    valueAsString(reader)?.let { stmt.bindString(col, it) }
                }
                reader.endObject()
                // Every value is bound as text, which is why later queries CAST added and
                // last_modified to sort them.
                stmt.executeInsert()
            }
            reader.endArray()
        } }
    }

    /**
     * JSON null stays unbound (NULL), numbers keep their literal text, booleans become
     * "true"/"false", and nested objects or arrays are stored as their raw JSON string.
     */
    private fun valueAsString(reader: JsonReader): String? = when (reader.peek()) {
        JsonToken.NULL -> { reader.nextNull(); null }
        JsonToken.STRING, JsonToken.NUMBER -> reader.nextString()
        JsonToken.BOOLEAN -> reader.nextBoolean().toString()
        // oggetti/array annidati → JSON grezzo
        else -> JsonParser.parseReader(reader).toString()
    }

    // ----- query -----

    private fun count(table: String): Long = db.rawQuery("SELECT COUNT(*) FROM $table", null).use {
        // Returns 0 when the query yields no row.
        if (it.moveToFirst()) it.getLong(0) else 0L
    }

    /**
     * Rows for which map returns null are left out of the result.
     */
    private fun <R> query(sql: String, args: Array<String>? = null, map: (Cursor) -> R?): List<R> {
        val out = mutableListOf<R>()
        db.rawQuery(sql, args).use { c ->
            while (c.moveToNext()) map(c)?.let { out += it }
        }
        return out
    }

    suspend fun categories(type: ContentType): List<Category> = withContext(Dispatchers.IO) {
            val table = syncTarget(type).cats
            // Categories are sorted by name, ignoring case.
            query("SELECT category_id, category_name FROM $table ORDER BY category_name COLLATE NOCASE") {
                Category(it.getString(0), it.getString(1))
            }
        }

    /** Conteggi per categoria + totale. */
    suspend fun counts(type: ContentType): Pair<Map<String, Int>, Int> = withContext(Dispatchers.IO) {
            val target = syncTarget(type)
            val table = target.streams
            val idCol = target.idCol
            // Streams with a null category_id are counted under the empty-string key.
            val perCat = query("SELECT category_id, COUNT(*) FROM $table GROUP BY category_id") {
                (it.getString(0) ?: "") to it.getInt(1)
            }.toMap()
            // COUNT on the id column counts only rows whose id is not NULL.
            val total = query("SELECT COUNT($idCol) FROM $table", null) { it.getInt(0) }.firstOrNull() ?: 0
            perCat to total
        }

    /**
     * Positions follow LIVE_COLS; num, tv_archive and tv_archive_duration parse to Int, stream_id
     * to Long, and non-numeric text parses to null.
     */
    internal fun live(c: Cursor) = LiveStream(
        c.getString(0)?.toIntOrNull(), c.getString(1), c.getString(2)?.toLongOrNull(),
        c.getString(3), c.getString(4), c.getString(5), c.getString(6)?.toIntOrNull(), c.getString(7)?.toIntOrNull(),
    )
    internal fun vod(c: Cursor) = VodStream(
        c.getString(0)?.toIntOrNull(), c.getString(1), c.getString(2)?.toLongOrNull(),
        c.getString(3), c.getString(4), c.getString(5), c.getString(6), c.getString(7),
    )
    internal fun series(c: Cursor) = SeriesItem(
        c.getString(0)?.toIntOrNull(), c.getString(1), c.getString(2)?.toLongOrNull(),
        c.getString(3), c.getString(4), c.getString(5), c.getString(6), c.getString(7),
    )

    suspend fun liveByCat(cat: String?): List<LiveStream> = withContext(Dispatchers.IO) {
            val table = SyncTarget.LIVE.streams
            // A null category selects the whole table; a non-null one is passed as a bound
            // argument. Both are ordered by num.
            val sql = "SELECT $LIVE_COLS FROM $table" + (if (cat != null) " WHERE category_id=?" else "") + " ORDER BY num"
            query(sql, cat?.let { arrayOf(it) }, ::live)
        }
    suspend fun vodByCat(cat: String?): List<VodStream> = withContext(Dispatchers.IO) {
            val table = SyncTarget.VOD.streams
            val sql = "SELECT $VOD_COLS FROM $table" + (if (cat != null) " WHERE category_id=?" else "") + " ORDER BY num"
            query(sql, cat?.let { arrayOf(it) }, ::vod)
        }
    suspend fun seriesByCat(cat: String?): List<SeriesItem> = withContext(Dispatchers.IO) {
            val table = SyncTarget.SERIES.streams
            val sql = "SELECT $SERIES_COLS FROM $table" + (if (cat != null) " WHERE category_id=?" else "") + " ORDER BY num"
            query(sql, cat?.let { arrayOf(it) }, ::series)
        }

    /** Archivio di un canale live in giorni (tv_archive_duration), 0 se assente. */
    suspend fun archiveDays(streamId: Long): Int = liveByIds(listOf(streamId)).firstOrNull()?.tvArchiveDuration ?: 0

    // ----- query aggregate -----

    suspend fun liveRadio(): List<LiveStream> = withContext(Dispatchers.IO) {
            val table = SyncTarget.LIVE.streams
            // Selects only categories where every stream's stream_type contains "radio": SUM of
            // the LIKE results equals COUNT. Example: a category with 3 streams, 2 of them radio,
            // gives 2 ≠ 3 and is excluded.
            query("SELECT $LIVE_COLS FROM $table WHERE category_id IN (SELECT category_id FROM $table GROUP BY category_id HAVING SUM(stream_type LIKE '%radio%') = COUNT(*)) ORDER BY num") { live(it) }
        }

    suspend fun liveArchived(): List<LiveStream> = withContext(Dispatchers.IO) {
            val table = SyncTarget.LIVE.streams
            // Channels count as archived only when tv_archive is stored as 1.
            query("SELECT $LIVE_COLS FROM $table WHERE tv_archive=1 ORDER BY num") { live(it) }
        }

    suspend fun vodLatest(limit: Int): List<VodStream> = withContext(Dispatchers.IO) {
            val table = SyncTarget.VOD.streams
            // added è salvato come testo → CAST per ordinare numericamente
            query("SELECT $VOD_COLS FROM $table ORDER BY CAST(added AS INTEGER) DESC LIMIT $limit") { vod(it) }
        }

    suspend fun seriesLatest(limit: Int): List<SeriesItem> = withContext(Dispatchers.IO) {
            val table = SyncTarget.SERIES.streams
            // Newest first by last_modified read as an integer; limit is placed directly into the
            // SQL.
            query("SELECT $SERIES_COLS FROM $table ORDER BY CAST(last_modified AS INTEGER) DESC LIMIT $limit") { series(it) }
        }

    internal fun <R> byIds(table: String, idCol: String, cols: String, ids: Collection<Long>, map: (Cursor) -> R?): List<R> {
        // An empty id set returns without any query.
        if (ids.isEmpty()) return emptyList()
        val out = mutableListOf<R>()
        // Ids go in chunks of 500 bound parameters per query. Example: 1200 ids run three queries
        // of 500, 500 and 200. There is no ORDER BY, so the result order does not follow ids.
        for (chunk in ids.chunked(500)) {
            val marks = chunk.joinToString(",") { "?" }
            out += query("SELECT $cols FROM $table WHERE $idCol IN ($marks)", chunk.map { it.toString() }.toTypedArray()) { map(it) }
        }
        return out
    }

    suspend fun liveByIds(ids: Collection<Long>): List<LiveStream> = withContext(Dispatchers.IO) { byIds(SyncTarget.LIVE.streams, SyncTarget.LIVE.idCol, LIVE_COLS, ids, ::live) }
    suspend fun vodByIds(ids: Collection<Long>): List<VodStream> = withContext(Dispatchers.IO) { byIds(SyncTarget.VOD.streams, SyncTarget.VOD.idCol, VOD_COLS, ids, ::vod) }
    suspend fun seriesByIds(ids: Collection<Long>): List<SeriesItem> = withContext(Dispatchers.IO) { byIds(SyncTarget.SERIES.streams, SyncTarget.SERIES.idCol, SERIES_COLS, ids, ::series) }

    /** LIKE con i metacaratteri escapati: il '_' dei titoli non matcha più a caso. */
    internal fun like(q: String) =
        "%" + q.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"

    suspend fun searchLive(q: String, limit: Int): List<LiveStream> = withContext(Dispatchers.IO) {
            val t = SyncTarget.LIVE.streams
            // like() escapes backslash first, then % and _, so "a_b" becomes "%a\_b%", which
            // matches a literal underscore; ESCAPE '\' tells SQLite to honor those escapes.
            query("SELECT $LIVE_COLS FROM $t WHERE name LIKE ? ESCAPE '\\' ORDER BY num LIMIT $limit", arrayOf(like(q)), ::live)
        }
    suspend fun searchVod(q: String, limit: Int): List<VodStream> = withContext(Dispatchers.IO) {
            val t = SyncTarget.VOD.streams
            query("SELECT $VOD_COLS FROM $t WHERE name LIKE ? ESCAPE '\\' ORDER BY num LIMIT $limit", arrayOf(like(q)), ::vod)
        }
    suspend fun searchSeries(q: String, limit: Int): List<SeriesItem> = withContext(Dispatchers.IO) {
            val t = SyncTarget.SERIES.streams
            query("SELECT $SERIES_COLS FROM $t WHERE name LIKE ? ESCAPE '\\' ORDER BY num LIMIT $limit", arrayOf(like(q)), ::series)
        }

}
