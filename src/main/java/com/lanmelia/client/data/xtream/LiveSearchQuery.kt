package com.lanmelia.client.data.xtream

/**
 * Live streams whose name matches [q] through a LIKE pattern,
 * capped by [limit].
 */
internal class LiveSearchQuery(private val limit: Int, private val q: String) {
    /** @return List<LiveStream> matching. */
    suspend fun run(): List<LiveStream> {
        // ESCAPE '\' makes backslash the escape character in the pattern, so % and _ can match
        // literally. SQLite treats a negative limit as no cap.
        val sql = "SELECT num,name,stream_id,stream_icon,epg_channel_id,category_id,tv_archive,tv_archive_duration FROM liststreams WHERE name LIKE ? ESCAPE '\\' LIMIT $limit"
        val out = mutableListOf<LiveStream>()
        // Rows that live() maps to null are skipped, so the result can hold fewer than limit rows.
        ContentCache.db.rawQuery(sql, arrayOf(ContentCache.like(q))).use { c ->
            while (c.moveToNext()) ContentCache.live(c)?.let { out.add(it) }
        }
        return out
    }
}
