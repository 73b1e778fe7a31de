/*
 * Immutable value holding display strings, an isNow flag and Long start/stop times.
 */
package com.lanmelia.client.ui.live

data class EpgRow(
    val time: String,
    val title: String,
    val desc: String,
    val isNow: Boolean,
    val startMs: Long,
    val stopMs: Long,
)
