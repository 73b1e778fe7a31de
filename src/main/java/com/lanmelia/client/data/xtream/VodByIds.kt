package com.lanmelia.client.data.xtream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Film per stream_id, letti in blocco tramite byIds. */
suspend fun ContentCache.vodByIds(ids: Collection<Long>): List<VodStream> = withContext(Dispatchers.IO) {
    // Same column list and order as vodByCat, since vod() parses both cursors.
    byIds("vods", "stream_id", "num,name,stream_id,stream_icon,container_extension,rating,category_id,added", ids, ContentCache::vod)
}
