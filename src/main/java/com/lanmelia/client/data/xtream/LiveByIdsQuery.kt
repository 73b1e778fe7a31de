package com.lanmelia.client.data.xtream

// Cached live channels whose id is in [ids].
internal class LiveByIdsQuery(private val ids: Collection<Long>) {

    /**
     * Same column list as the other live queries, so ContentCache::live reads every row the same
     * way.
     */
    suspend operator fun invoke(): List<LiveStream> = ContentCache.byIds(
        "liststreams", "stream_id",
        "num,name,stream_id,stream_icon,epg_channel_id,category_id,tv_archive,tv_archive_duration",
        ids, ContentCache::live
    )
}
