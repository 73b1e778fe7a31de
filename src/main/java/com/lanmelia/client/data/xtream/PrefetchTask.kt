package com.lanmelia.client.data.xtream

import kotlinx.coroutines.sync.withLock

// Warms the local cache: binds the session and imports legacy user data under the lock,
// then syncs all content.
internal class PrefetchTask(private val session: Session) {

    suspend operator fun invoke() {
        // Bind and import hold the mutex together, so ClearTask cannot run between them. The sync
        // starts after the lock is released.
        ContentCache.mutex.withLock {
            ContentCache.bind(session)
            ContentCache.importLegacyUserData()
        }
        ContentCache.syncAll(session, false)
    }
}
