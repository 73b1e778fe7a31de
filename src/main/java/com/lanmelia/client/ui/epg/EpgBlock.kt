package com.lanmelia.client.ui.epg

/** One EPG entry; start and stop times in milliseconds. */
data class EpgBlock(val title: String, val startMs: Long, val stopMs: Long, val desc: String = "")
