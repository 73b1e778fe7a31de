/*
 * Lists one category's cached live channels in rowid order.
 */
package com.lanmelia.client.data.xtream

// Cached live channels in a category.
internal class LiveByCatQuery(private val cat: String) {

    suspend operator fun invoke(): List<LiveStream> {
        val out = mutableListOf<LiveStream>()
        // The category id is bound as a parameter, not spliced into SQL; an unmatched id gives an
        // empty list.
        ContentCache.db.rawQuery(
            "SELECT num,name,stream_id,stream_icon,epg_channel_id,category_id,tv_archive,tv_archive_duration " +
                "FROM liststreams WHERE category_id=? ORDER BY rowid", arrayOf(cat)
        ).use { c -> while (c.moveToNext()) ContentCache.live(c)?.let(out::add) }
        return out
    }
}
