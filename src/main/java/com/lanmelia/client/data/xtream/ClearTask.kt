/*
 * Empties the stream and category tables of every sync target under the shared cache mutex.
 */
package com.lanmelia.client.data.xtream

import kotlinx.coroutines.sync.withLock

// Wipes every cached stream and category table.
internal class ClearTask {

    suspend operator fun invoke() {
        ContentCache.mutex.withLock {
            // A failing delete stops the loop, and runCatching swallows the error.
            runCatching {
                for (t in ContentCache.SyncTarget.values()) {
                    ContentCache.db.execSQL("DELETE FROM ${t.streams}")
                    ContentCache.db.execSQL("DELETE FROM ${t.cats}")
                }
            }
        }
    }
}
