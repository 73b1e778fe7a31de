package com.lanmelia.client.data.xtream

import android.database.Cursor

/**
 * Reads a single [SeriesItem] row from a cursor through [ContentCache.series],
 * for use as a function value in [ContentCache.byIds].
 */
internal class SeriesCursorReader(private val cache: ContentCache) : (Cursor) -> SeriesItem? {
    /**
     * Expects the cursor already on a row with the columns series() reads.
     */
    override fun invoke(cursor: Cursor): SeriesItem? = cache.series(cursor)
}
