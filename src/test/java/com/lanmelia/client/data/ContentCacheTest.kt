/*
 * Checks ContentCache against the stub server: prefetch and refresh fill the catalogue for one
 * session, the cache's queries answer from it, clear empties it, and a forced sync with a wrong
 * password leaves it as it was. Prefetch and refresh return before the catalogue is ready, so each
 * test polls with until rather than reading the cache straight away.
 */
package com.lanmelia.client.data

import com.lanmelia.client.Services
import com.lanmelia.client.Stub
import com.lanmelia.client.data.xtream.ContentCache
import com.lanmelia.client.data.xtream.Session
import com.lanmelia.client.ui.home.ContentType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContentCacheTest {
    private val session = Session(Stub.PORTAL, Stub.USER, Stub.PASS)

    /**
     * True only when every ContentType reports ready, so a type that is still loading keeps the
     * wait going.
     */
    private fun allReady() = ContentType.values().all { ContentCache.ready(it) }
    /**
     * The second half of the counts pair is the total; for LIVE below the first half maps category
     * ids to counts.
     */
    private fun vodCount() = runBlocking { ContentCache.counts(ContentType.VOD).second }

    @Test
    fun prefetchFillsTheCatalogueAndItsQueriesAnswerFromIt() = runBlocking {
        ContentCache.prefetch(session)
        // Sixty seconds, past until's default of twenty, since the whole catalogue comes over the
        // network.
        until(60_000) { allReady() }
        assertEquals(listOf(101L, 102L), ContentCache.liveByCat("1").map { it.streamId })
        assertEquals(listOf(301L, 302L), ContentCache.seriesByCat("20").map { it.seriesId })
        assertEquals(listOf("Desporto", "Infantil", "Notícias", "Rádio", "Zona Adultos"), ContentCache.categories(ContentType.LIVE).map { it.categoryName })
        assertEquals(listOf(205L, 204L), ContentCache.vodLatest(2).map { it.streamId })
        assertEquals(listOf(303L), ContentCache.seriesLatest(1).map { it.seriesId })
        assertEquals(listOf(302L), ContentCache.searchSeries("hospital", 10).map { it.seriesId })
        assertEquals(listOf(106L, 107L), ContentCache.searchLive("rádio", 10).map { it.streamId })
        // Per-category counts 2, 2, 2, 2 and 1 add up to the total of 9.
        assertEquals(mapOf("1" to 2, "2" to 2, "3" to 2, "4" to 2, "5" to 1) to 9, ContentCache.counts(ContentType.LIVE))
        assertEquals(listOf(101L, 103L, 109L), ContentCache.liveArchived().map { it.streamId })
        assertEquals(7, ContentCache.archiveDays(103))
        assertEquals(listOf(106L, 107L), ContentCache.liveRadio().map { it.streamId })
    }

    @Test
    fun refreshReloadsTheCatalogueAndClearEmptiesIt() {
        ContentCache.clear()
        // Waits for the rows to reach zero after clear before readiness is checked.
        until { vodCount() == 0 }
        assertFalse(allReady())
        ContentCache.refresh(session)
        until(60_000) { allReady() }
        // The cached film count must match a direct fetch of every VOD item from the same server.
        assertEquals(runBlocking { Services.xtream.allVod(session).size }, vodCount())
        ContentCache.clear()
        // Both flags are already down when clear returns, while the rows themselves are awaited
        // below.
        assertFalse(ContentCache.vodReady || ContentCache.prefetchStarted)
        until { vodCount() == 0 }
        assertTrue(runBlocking { ContentCache.liveByCat(null) }.isEmpty())
    }

    /** A sync answered with the server's auth-failure object instead of a list leaves the catalogue as it was. */
    @Test
    fun aSyncAnsweredWithAnErrorObjectKeepsTheCatalogue() = runBlocking {
        ContentCache.refresh(session)
        until(60_000) { allReady() }
        // Film count before the failing sync, to compare with the count after it.
        val films = vodCount()
        // Same account, so the rows stay its own; the wrong password gets {"user_info":{"auth":0}}.
        ContentCache.syncAll(session.copy(password = "wrong"), force = true)
        assertEquals(films, vodCount())
        assertTrue(allReady())
    }
}
