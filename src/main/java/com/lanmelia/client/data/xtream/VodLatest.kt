package com.lanmelia.client.data.xtream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Più recenti ("added" è salvato come TEXT): ORDER BY CAST(added AS INTEGER) DESC. */
suspend fun ContentCache.vodLatest(limit: Int): List<VodStream> = withContext(Dispatchers.IO) {
    val out = ArrayList<VodStream>()
    // Non-numeric added casts to 0 and null stays null, so both sort last. A negative limit
    // removes the cap.
    db.rawQuery(
        "SELECT num,name,stream_id,stream_icon,container_extension,rating,category_id,added " +
        "FROM vods ORDER BY CAST(added AS INTEGER) DESC LIMIT $limit", null
    ).use { c -> while (c.moveToNext()) vod(c)?.let { out.add(it) } }
    out
}
