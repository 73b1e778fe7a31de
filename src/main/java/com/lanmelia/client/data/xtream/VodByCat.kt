/*
 * Loads every film of one category on the IO dispatcher, in rowid order, and skips rows for which
 * vod returns null.
 */
package com.lanmelia.client.data.xtream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ContentCache.vodByCat(cat: String): List<VodStream> = withContext(Dispatchers.IO) {
    val out = ArrayList<VodStream>()
    db.rawQuery(
        "SELECT num,name,stream_id,stream_icon,container_extension,rating,category_id,added " +
        "FROM vods WHERE category_id=? ORDER BY rowid", arrayOf(cat)
    ).use { c -> while (c.moveToNext()) vod(c)?.let { out.add(it) } }
    out
}
