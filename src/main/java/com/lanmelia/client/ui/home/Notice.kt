/*
 * Holds optional message and announcement texts plus two Long timings defaulting to zero.
 */
package com.lanmelia.client.ui.home

data class Notice(
    val message: String? = null,
    val announcement: String? = null,
    val annDisappearMs: Long = 0L,
    val annIntervalMs: Long = 0L,
)
