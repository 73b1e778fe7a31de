package com.lanmelia.client.data.xtream

/**
 * Series rows by ids.
 */
internal class SeriesByIdsQuery(private val ids: Collection<Long>) {
    /** @return List<SeriesItem>. */
    suspend fun run(): List<SeriesItem> = ContentCache.byIds(
        "series",
        "series_id",
        "num,name,series_id,cover,plot,rating,category_id,last_modified",
        ids,
        SeriesCursorReader(ContentCache),
    )
}
