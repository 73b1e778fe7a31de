/*
 * Carries one program reminder row as read from RemindDb, with its times parsed to milliseconds.
 */
package com.lanmelia.client.data.remind

import com.lanmelia.client.data.rec.RecDb

data class ProgramRemind(
    val id: Long,
    val profile: String,
    val channel: String,
    val show: String,
    val desc: String,
    val streamId: String,
    val categoryId: String,
    val categoryName: String,
    val start: String,
    val end: String,
    val status: String,
) {
    /**
     * Computed once at construction, not on each read.
     */
    val startMs: Long = RecDb.parse(start)
    val endMs: Long = RecDb.parse(end)
    val title: String get() = "$channel - $show"
}
