package com.lanmelia.client.data.xtream

/**
 * Series whose name matches [q] through a LIKE pattern,
 * capped by [limit].
 */
internal class SeriesSearchQuery(private val limit: Int, private val q: String) {
    /** @return List<SeriesItem>. */
    suspend fun run(): List<SeriesItem> {
        // Backslash is the LIKE escape character, matching the escape clause; a zero limit returns
        // an empty list.
        val sql = "SELECT num,name,series_id,cover,plot,rating,category_id,last_modified FROM series WHERE name LIKE ? ESCAPE '\\' LIMIT $limit"
        val out = mutableListOf<SeriesItem>()
        // Rows where series() returns null are dropped, so the list may be shorter than limit.
        ContentCache.db.rawQuery(sql, arrayOf(ContentCache.like(q))).use { c ->
            while (c.moveToNext()) ContentCache.series(c)?.let { out.add(it) }
        }
        return out
    }
}
