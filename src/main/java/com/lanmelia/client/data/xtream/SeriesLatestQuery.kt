package com.lanmelia.client.data.xtream

/**
 * Latest series by `last_modified` descending, capped by [limit].
 */
internal class SeriesLatestQuery(private val limit: Int) {
    /** @return List<SeriesItem> sorted by `last_modified` descending. */
    suspend fun run(): List<SeriesItem> {
        // CAST sorts last_modified numerically; as text, "9" would rank above "10". Non-numeric
        // values become 0 and sort below positive ones.
        val sql = "SELECT num,name,series_id,cover,plot,rating,category_id,last_modified FROM series " +
            "ORDER BY CAST(last_modified AS INTEGER) DESC LIMIT $limit"
        val out = mutableListOf<SeriesItem>()
        ContentCache.db.rawQuery(sql, null).use { c ->
            while (c.moveToNext()) ContentCache.series(c)?.let { out.add(it) }
        }
        return out
    }
}
