package com.lanmelia.client.data.xtream

import com.lanmelia.client.ui.home.ContentType

// Per-category item counts plus the grand total in one aggregate query.
internal class CountsQuery(private val type: ContentType) {

    /** Counts per category plus the grand total, in one aggregate query. */
    suspend operator fun invoke(): Pair<HashMap<String, Int>, Int> {
        val target = ContentCache.syncTarget(type)
        val map = HashMap<String, Int>()
        // The total counts every row, including rows whose category_id is NULL.
        var total = 0
        ContentCache.db.rawQuery(
            "SELECT category_id, COUNT(*) FROM ${target.streams} GROUP BY category_id", null
        ).use { c ->
            while (c.moveToNext()) {
                val n = c.getInt(1)
                total += n
                // NULL category ids add to the total but get no map entry. For example, counts 3
                // and 2 plus 1 NULL give a map of {3, 2} and a total of 6.
                c.getString(0)?.let { map[it] = n }
            }
        }
        return map to total
    }
}
