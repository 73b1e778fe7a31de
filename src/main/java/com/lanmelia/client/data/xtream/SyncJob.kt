package com.lanmelia.client.data.xtream

/**
 * Runs [ContentCache.sync] for one [target] of [session].
 * Wrapped in [runCatching] so any failure is returned as a failed [Result]
 * rather than propagating.
 */
internal class SyncJob(
    private val session: Session,
    private val target: ContentCache.SyncTarget,
) {
    /** @return Result<Unit>; never throws. */
    suspend fun run(): Result<Unit> = runCatching { ContentCache.sync(session, target) }
}
