/*
 * Process-wide singleton holding one volatile flag and a nullable-value string map.
 */
package com.lanmelia.client

internal object MenuOnce {
    /**
     * Volatile, so a write on one thread is visible to other threads.
     */
    @Volatile
    var ipFetched: Boolean = false
    val expire: HashMap<String, String?> = HashMap()
}
