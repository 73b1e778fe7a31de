package com.lanmelia.client.data.rec

import java.io.File

data class Rec(val id: Long, val title: String, val path: String, val stream: String,
               val status: String, val length: Int, val date: String) {
    /** Início em epoch-ms (0 se a data não puder ser interpretada) */
    val startMs: Long = RecDb.parse(date)
    /**
     * Long math avoids Int overflow; 90 min adds 5,400,000 ms.
     */
    val endMs: Long = startMs + length * 60_000L
    /** Size of the recorded file in bytes; 0 while there is none. */
    val fileSize: Long get() = File(path).length()
    val durationMin: Int get() = length
}
