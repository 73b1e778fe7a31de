package com.lanmelia.client.data.xtream

import com.lanmelia.client.ui.home.ContentType

// Categories for a content type, as one SQL query, ordered by rowid.
internal class CategoriesQuery(private val type: ContentType) {

    /**
     * Rows come back in rowid order, which is normally the order they were inserted.
     */
    suspend operator fun invoke(): List<Category> {
        val target = ContentCache.syncTarget(type)
        return ContentCache.db.rawQuery(
            "SELECT category_id, category_name FROM ${target.cats} ORDER BY rowid", null
        ).use { c ->
            val out = mutableListOf<Category>()
            while (c.moveToNext()) out += Category(c.getString(0), c.getString(1))
            out
        }
    }
}
