/*
 * Tests the panel side of startup: the decoded panel config, the portal choice and the server base
 * that follows from it, per-portal feature flags, the notice a HomeViewModel gets from the
 * heartbeat, and when a heartbeat message counts as active. It also defines until, the polling
 * helper the data tests share. Services.config and the selected portal in Prefs are the state
 * these tests change, and together they decide what Services.serverBase returns.
 */
package com.lanmelia.client.data

import android.os.Looper
import com.lanmelia.client.Services
import com.lanmelia.client.Startup
import com.lanmelia.client.Stub
import com.lanmelia.client.appContext
import com.lanmelia.client.data.local.Prefs
import com.lanmelia.client.data.panel.PanelConfig
import com.lanmelia.client.data.panel.PanelConnResponse
import com.lanmelia.client.data.panel.PanelRepository
import com.lanmelia.client.data.panel.Portal
import com.lanmelia.client.data.panel.forPortal
import com.lanmelia.client.data.xtream.Session
import com.lanmelia.client.ui.home.HomeViewModel
import com.lanmelia.client.ui.home.Notice
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Turns the main looper (where view models resume) until [done], in real time as the servers are real. */
internal fun until(timeoutMs: Long = 20_000, done: () -> Boolean) {
    // Real time, not the looper's clock, since the servers answer on their own threads.
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        // Checked after the condition, so one already true returns at once and a false one fails
        // once the deadline passes.
        check(System.currentTimeMillis() < end) { "timed out" }
        // Runs what is queued on the main looper; without it a view model's state would not
        // change.
        shadowOf(Looper.getMainLooper()).idle()
        // A short real sleep gives the network threads time between looper turns.
        Thread.sleep(20)
    }
}

@RunWith(RobolectricTestRunner::class)
class PanelTest {

    @Test
    fun panelConfigArrivesDecodedAndServerFollowsTheChosenPortal() {
        // Startup.config leaves the decoded config in Services.config, where the test reads it.
        runBlocking { Startup.config() }
        val c = Services.config!!
        assertEquals(
            listOf(Portal("Servidor Principal", "http://xtream.example"), Portal("Servidor Secundário", "http://xtream2.example")),
            c.portals,
        )
        assertEquals("Stand-in TV", c.appName)
        assertEquals(listOf(true, true, true, true, false, false), listOf(c.showSeries, c.showRadio, c.showRecord, c.showVpn, c.showUpdate, c.signup))
        assertEquals(listOf("EXO", "VLC", "VLC"), listOf(c.playerLive, c.playerVod, c.playerSeries))
        assertEquals(listOf(80, 90), listOf(c.volumeVlc, c.volumeExo))
        assertFalse(c.maintenance)
        assertTrue(c.maintenanceMessage!!.startsWith("Serviço em manutenção"))
        assertEquals("tcp://127.0.0.1:1883", c.mqttUrl)
        assertEquals(null, c.apkUrl)
        // Before any portal is chosen the server base is the first portal's address.
        assertEquals("http://xtream.example", Services.serverBase)

        // The user picks the second server, as the login screen's server dialog does.
        Prefs.setSelectedPortal(appContext, 1)
        // Setting the preference is not enough by itself: forPortal(1) re-derives the config,
        // switching both the server base and the flags to the second portal's.
        Services.config = Services.config?.forPortal(1)
        assertEquals("http://xtream2.example", Services.serverBase)
        assertEquals(listOf(true, false, false), Services.config!!.run { listOf(showVod, showSeries, showCatchup) })
    }

    @Test
    fun heartbeatBringsThePanelsMessageAndAnnouncement() {
        val vm = HomeViewModel(Session(Stub.PORTAL, Stub.USER, Stub.PASS), Prefs.deviceId(appContext))
        // Constructing the view model is enough; the notice fills in without a further call.
        until { vm.notice.value != null }
        assertEquals(
            Notice(
                "Bem-vindo ao serviço de teste. Esta é uma mensagem do painel.",
                "Anúncio do painel: nova programação disponível esta semana.",
                annDisappearMs = 20_000, annIntervalMs = 30 * 60_000,
            ),
            vm.notice.value,
        )
    }

    @Test
    fun forPortalReadsEachPortalsOwnFlagsAndKeepsTheRest() {
        // Button values are read regardless of case, as No, YES, Yes, no and yes all take effect
        // below.
        val base = PanelConfig(
            serverBase = null, panelType = null, portalName = null, showLive = true, showVod = true, showSeries = true,
            showRadio = false, showCatchup = false, showEpg = true, language = null, maintenance = false, maintenanceMessage = null,
            buttons = mapOf("btn_series" to "No", "btn_radio" to "YES", "btn_series2" to "Yes", "btn_live2" to "no", "btn_catchup3" to "yes"),
        )
        fun flags(c: PanelConfig) = listOf(c.showLive, c.showSeries, c.showRadio, c.showCatchup, c.showEpg)
        // Portal 0 reads the unsuffixed keys: btn_series No turns series off, btn_radio YES turns
        // radio on, the rest keep the base values.
        assertEquals(listOf(true, false, true, false, true), flags(base.forPortal(0)))
        // A negative index reads the same keys as portal 0.
        assertEquals(listOf(true, false, true, false, true), flags(base.forPortal(-1)))
        // Portal 1 reads the keys ending in 2: series on, live off, and radio back to the base's
        // false.
        assertEquals(listOf(false, true, false, false, true), flags(base.forPortal(1)))
        // Portal 2 reads the keys ending in 3: only catch-up turns on, and series stays true
        // because the unsuffixed btn_series is not read.
        assertEquals(listOf(true, true, false, true, true), flags(base.forPortal(2)))
    }

    @Test
    fun serverFallsBackToThePanelsMainServerWhenTheChosenPortalIsGone() {
        // With no config there is no server base.
        Services.config = null
        assertEquals(null, Services.serverBase)
        Services.config = PanelConfig(
            serverBase = "http://xtream.example", panelType = null, portalName = null, showLive = true, showVod = true,
            showSeries = true, showRadio = true, showCatchup = true, showEpg = true, language = null, maintenance = false,
            maintenanceMessage = null, portals = listOf(Portal("Um", "http://xtream2.example")),
        )
        // With portals present, the selected portal's address wins over the config's own
        // serverBase.
        assertEquals("http://xtream2.example", Services.serverBase)
        Prefs.setSelectedPortal(appContext, 3)
        // Index 3 is past the single portal, so the base falls back to the config's serverBase.
        assertEquals("http://xtream.example", Services.serverBase)
    }

    @Test
    fun heartbeatGivesAMessageOnlyWhenReachableActiveAndUnexpired() {
        // A panel that does not answer gives null rather than an exception.
        assertEquals(null, runBlocking { PanelRepository("http://panel.example:9/api/").heartbeat(Stub.USER, "d") })
        fun msg(status: String?, expire: String?, text: String? = "m") =
            PanelConnResponse(null, null, null, text, null, status, null, null, null, null, null, expire).hasActiveMessage
        // An expiry in seconds, a minute ago.
        val past = (System.currentTimeMillis() / 1000 - 60).toString()
        // An expiry in milliseconds, an hour ahead; both units are accepted.
        val futureMs = (System.currentTimeMillis() + 3_600_000).toString()
        // Case by case: status ACTIVE in either case with expiry 0, missing, in the future or far
        // ahead counts; a past expiry in seconds or as a date, status INACTIVE, a blank text or a
        // null status does not.
        assertEquals(
            listOf(true, true, true, true, false, false, false, false, false),
            listOf(
                msg("ACTIVE", "0"), msg("active", null), msg("ACTIVE", futureMs), msg("ACTIVE", "2999-01-01 00:00:00"),
                msg("ACTIVE", past), msg("ACTIVE", "2000-01-01"), msg("INACTIVE", "0"), msg("ACTIVE", "0", " "), msg(null, "0"),
            ),
        )
    }
}
