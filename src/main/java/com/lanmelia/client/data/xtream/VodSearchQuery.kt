package com.lanmelia.client.data.xtream

/**
 * VOD streams whose name matches [q] through a LIKE pattern,
 * capped by [limit].
 */
internal class VodSearchQuery(private val limit: Int, private val q: String) {
    /** @return List<VodStream>. */
    suspend fun run(): List<VodStream> {
        // Backslash escapes % and _ in the bound pattern; limit is an Int and is interpolated
        // directly.
        val sql = "SELECT num,name,stream_id,stream_icon,container_extension,rating,category_id,added FROM vods WHERE name LIKE ? ESCAPE '\\' LIMIT $limit"
        val out = mutableListOf<VodStream>()
        // Null results from vod() are skipped, so fewer than limit items may come back.
        ContentCache.db.rawQuery(sql, arrayOf(ContentCache.like(q))).use { c ->
            while (c.moveToNext()) ContentCache.vod(c)?.let { out.add(it) }
        }
        return out
    }
}
