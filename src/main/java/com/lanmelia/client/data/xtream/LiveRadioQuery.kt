/*
 * Lists cached radio stations in rowid order, selected by stream_type rather than by category.
 */
package com.lanmelia.client.data.xtream

// Cached radio stations (stream_type=radio_streams).
internal class LiveRadioQuery {

    suspend operator fun invoke(): List<LiveStream> {
        val out = mutableListOf<LiveStream>()
        // Rows that ContentCache.live maps to null are skipped; an empty table yields an empty
        // list.
        ContentCache.db.rawQuery(
            "SELECT num,name,stream_id,stream_icon,epg_channel_id,category_id,tv_archive,tv_archive_duration " +
                "FROM liststreams WHERE stream_type='radio_streams' ORDER BY rowid", null
        ).use { c -> while (c.moveToNext()) ContentCache.live(c)?.let(out::add) }
        return out
    }
}
