package com.lanmelia.client.data.xtream

/**
 * Series rows for a given category, in stored (rowid) order.
 */
internal class SeriesByCategoryQuery(private val cat: String) {
    /** @return List<SeriesItem>. */
    suspend fun run(): List<SeriesItem> {
        // ORDER BY rowid keeps stored order; without it SQLite gives no guaranteed order. cat must
        // match exactly.
        val sql = "SELECT num,name,series_id,cover,plot,rating,category_id,last_modified FROM series " +
            "WHERE category_id=? ORDER BY rowid"
        val out = mutableListOf<SeriesItem>()
        ContentCache.db.rawQuery(sql, arrayOf(cat)).use { c ->
            while (c.moveToNext()) ContentCache.series(c)?.let { out.add(it) }
        }
        return out
    }
}
