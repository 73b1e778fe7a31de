/*
 * Lists cached live channels with catch-up in rowid order, dropping rows ContentCache.live maps to
 * null.
 */
package com.lanmelia.client.data.xtream

// Cached live channels that have catch-up (tv_archive=1).
internal class LiveArchivedQuery {

    suspend operator fun invoke(): List<LiveStream> {
        val out = mutableListOf<LiveStream>()
        // The selected columns match the other live queries, as ContentCache.live reads each row.
        ContentCache.db.rawQuery(
            "SELECT num,name,stream_id,stream_icon,epg_channel_id,category_id,tv_archive,tv_archive_duration " +
                "FROM liststreams WHERE tv_archive='1' ORDER BY rowid", null
        ).use { c ->
            while (c.moveToNext()) ContentCache.live(c)?.let(out::add)
        }
        return out
    }
}
