package com.lanmelia.client.data.xtream

import kotlinx.coroutines.sync.withLock

/**
 * Binds [session] to the cache while holding [ContentCache.mutex], then
 * runs a forced full sync for that session.
 */
internal class ContentCacheRefresh(private val session: Session) {
    /**
     * The lock covers only bind; syncAll runs after the lock is released.
     */
    suspend fun run() {
        ContentCache.mutex.withLock { ContentCache.bind(session) }
        ContentCache.syncAll(session, true)
    }
}
