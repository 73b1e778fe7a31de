/*
 * Works the settings screen end to end under Robolectric. Each test starts the app at the home,
 * opens Definições and uses its tiles, checking both the screens they show and the values left in
 * Prefs, SessionStore and ContentCache. The text "Terminar sessão" marks that the settings grid is
 * on screen, so every return waits for it. Every tile is scrolled into view before it is clicked.
 * Some tests close the app and call launchApp again to see what a later start reads from stored
 * state.
 */
package com.lanmelia.client.ui.settings

import android.database.DatabaseUtils
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.lanmelia.client.Services
import com.lanmelia.client.Stub
import com.lanmelia.client.appContext
import com.lanmelia.client.data.local.Prefs
import com.lanmelia.client.data.xtream.ContentCache
import com.lanmelia.client.data.xtream.SessionStore
import com.lanmelia.client.launchApp
import com.lanmelia.client.settle
import com.lanmelia.client.ui.common.gone
import com.lanmelia.client.ui.common.key
import com.lanmelia.client.ui.common.open
import com.lanmelia.client.ui.common.startAtHome
import com.lanmelia.client.ui.player.ExoController
import com.lanmelia.client.ui.player.PlayerController
import com.lanmelia.client.ui.player.Zoom
import com.lanmelia.client.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule(order = 0) val rule = createEmptyComposeRule()
    /**
     * At order 1 this watcher sits inside the compose rule, so the tree is still there when a
     * failure is reported.
     */
    @get:Rule(order = 1) val dump = object : org.junit.rules.TestWatcher() {
        // Prints the whole tree at any depth, keeping only the lines that hold text or focus so
        // the dump stays short.
        override fun failed(e: Throwable, d: org.junit.runner.Description) = println("DUMP " + rule.onAllNodes(androidx.compose.ui.test.isRoot()).printToString(Int.MAX_VALUE).lines().filter { "Text" in it || "Focused" in it }.joinToString("\n"))
    }

    private fun ComposeTestRule.openSettings() {
        startAtHome()
        open("Definições")
        waitForText("Terminar sessão")
    }

    /** Clicks a tile of the settings grid, scrolled to first. */
    private fun ComposeTestRule.tile(title: String) {
        // onNode needs exactly one scrollable node; a second scrollable container on the screen
        // would make this fail.
        onNode(hasScrollToNodeAction()).performScrollToNode(hasText(title))
        onNodeWithText(title).performClick()
    }

    private fun ComposeTestRule.back(app: androidx.test.core.app.ActivityScenario<com.lanmelia.client.MainActivity>) {
        app.key(KeyEvent.KEYCODE_BACK)
        waitForText("Terminar sessão")
    }

    @Test
    fun eachTileOpensItsScreen() {
        // also keeps the ActivityScenario as the result, which back needs in order to send keys.
        val app = rule.run { startAtHome().also { open("Definições"); waitForText("Terminar sessão") } }
        // Each tile's title maps to a text its screen shows. Both player tiles share one heading,
        // and mapOf keeps this insertion order.
        mapOf(
            "Conta" to "Nome de utilizador",
            "Teste de velocidade" to "Iniciar teste",
            "Definições do leitor EXO" to "DEFINIÇÕES DO LEITOR",
            "Definições do leitor VLC" to "DEFINIÇÕES DO LEITOR",
            "Outras definições" to "OUTRAS DEFINIÇÕES",
        ).forEach { (tile, screen) ->
            rule.tile(tile)
            rule.waitForText(screen)
            rule.back(app)
        }
    }

    @Test
    fun refreshRebuildsTheCatalogueAndTheHome() {
        val app = rule.startAtHome()
        rule.waitForText("Rios de Portugal")
        // The cached films are lost: a later start finds none until the catalogue is rebuilt.
        val films = { DatabaseUtils.queryNumEntries(ContentCache.db, ContentCache.SyncTarget.VOD.streams) }
        val count = films()
        // Emptying the table stands for a lost film cache. A restart should then show the home
        // without Rios de Portugal until the refresh has run.
        ContentCache.db.execSQL("DELETE FROM ${ContentCache.SyncTarget.VOD.streams}")
        app.close()
        val again = launchApp()
        rule.waitForText("Família Ventura")
        rule.gone("Rios de Portugal", timeoutMs = 100)
        rule.open("Definições")
        rule.waitForText("Terminar sessão")
        rule.tile("Atualizar conteúdos")
        // The rebuild runs in the background; the home reads the catalogue when it shows again.
        val end = System.currentTimeMillis() + 20_000
        while (films() < count) { check(System.currentTimeMillis() < end) { "no rebuild" }; rule.settle(100) }
        // Going back re-shows the home, which reads the rebuilt catalogue again.
        again.key(KeyEvent.KEYCODE_BACK)
        rule.waitForText("Rios de Portugal")
    }

    @Test
    fun logoutClearsEverythingAndTheNextStartGoesToLogin() {
        val app = rule.run { startAtHome() }
        Prefs.setTimeFormat12(appContext, false)
        rule.open("Definições")
        rule.waitForText("Terminar sessão")
        rule.tile("Terminar sessão")
        rule.waitForText("ENTRAR")
        assertNull(SessionStore.load(appContext))
        assertTrue(Prefs.timeFormat12(appContext))
        assertFalse(ContentCache.vodReady)
        // The app is then closed and relaunched, to check that the login screen also comes up on
        // the next start.
        app.key(KeyEvent.KEYCODE_BACK)
        rule.settle(500)
        app.close()
        launchApp()
        rule.waitForText("ENTRAR")
    }

    @Test
    fun accountShowsTheServersDetails() {
        rule.openSettings()
        rule.tile("Conta")
        rule.waitForText("Ligações máximas")
        listOf(Stub.USER, "Active", "2030", "2", "Não", "7.0").forEach { rule.waitForText(it) }
    }

    @Test
    fun speedTestMeasuresAgainstTheStandIn() {
        rule.openSettings()
        rule.tile("Teste de velocidade")
        rule.onNodeWithText("Iniciar teste").performClick()
        rule.waitForText("Repetir teste", timeoutMs = 40_000)
        // No node may read exactly "0.00 Mbps", so the measured rate must be above zero.
        assertTrue(rule.onAllNodesWithText("0.00 Mbps").fetchSemanticsNodes().isEmpty())
        rule.waitForText(" ms")
    }

    @Test
    fun playerSettingsSaveResetAndReachThePlayer() {
        rule.openSettings()
        // Reads the four EXO player preferences in the order buffer, zoom, subtitles, volume. vlc
        // reads the same four for VLC, to show that EXO changes leave VLC's untouched.
        val stored = { listOf(Prefs.playerBuffer(appContext, "EXO"), Prefs.playerZoom(appContext, "EXO"), Prefs.playerSubtitles(appContext, "EXO"), Prefs.playerVolume(appContext, "EXO")) }
        val vlc = { listOf(Prefs.playerBuffer(appContext, "VLC"), Prefs.playerZoom(appContext, "VLC"), Prefs.playerSubtitles(appContext, "VLC"), Prefs.playerVolume(appContext, "VLC")) }
        val before = stored()
        val vlcBefore = vlc()
        rule.tile("Definições do leitor EXO")
        listOf("30 Sec", "Zoom", "Si", "70%", "ATUALIZAR").forEach { rule.onNodeWithText(it, substring = true).performClick() }
        rule.waitForText("Terminar sessão")
        assertEquals(listOf(30, "zoom", true, 70), stored())
        assertEquals(vlcBefore, vlc())
        lateinit var player: PlayerController
        // The player is built on the UI thread with the saved preferences, playing a film address
        // built from the Stub constants.
        rule.runOnUiThread { player = PlayerController.create(appContext, "EXO").apply { play("${Stub.PORTAL}/movie/${Stub.USER}/${Stub.PASS}/205.mp4") } }
        assertEquals(Zoom.ZOOM, player.zoom)
        // 70% is read back as 0.7 within 0.001. The cast assumes create with "EXO" gives an
        // ExoController and throws otherwise.
        assertEquals(0.7f, (player as ExoController).player.volume, 0.001f)
        rule.runOnUiThread { player.release() }
        rule.tile("Definições do leitor EXO")
        rule.onNodeWithText("REPOR").performClick()
        assertEquals(before, stored())
        assertNotEquals(before, listOf(30, "zoom", true, 70))
    }

    /** Whether the catch-up channel list's clock shows a time matching [clock]. */
    private fun ComposeTestRule.clockIn(app: androidx.test.core.app.ActivityScenario<com.lanmelia.client.MainActivity>, clock: Regex): Boolean {
        open("Catch-up")
        waitForText("FAVORITOS")
        // Regex.matches tests the whole string, so a node qualifies only if one of its texts is
        // just the clock.
        val shown = onAllNodes(SemanticsMatcher("clock") { n ->
            n.config.getOrNull(SemanticsProperties.Text)?.any { clock.matches(it.text) } == true
        }).fetchSemanticsNodes().isNotEmpty()
        // shown is computed before leaving, and the home is awaited so that the next step starts
        // from there.
        app.key(KeyEvent.KEYCODE_BACK)
        waitForText("Últimos filmes")
        return shown
    }

    @Test
    fun otherSettingsSaveTogglesClockFormatAndShowServiceStatus() {
        val app = rule.run { startAtHome() }
        assertTrue(rule.clockIn(app, Regex("^\\d{1,2}:\\d\\d [AP]M$")))
        rule.open("Definições")
        rule.waitForText("Terminar sessão")
        rule.tile("Outras definições")
        rule.waitForText("OUTRAS DEFINIÇÕES")
        val sleep = Prefs.autoSleep(appContext)
        rule.onNodeWithText("Suspensão automática", substring = true).performClick()
        // One click flips the automatic sleep preference.
        assertEquals(!sleep, Prefs.autoSleep(appContext))
        rule.open("Formato da hora")
        rule.waitForText("24 Hr")
        assertFalse(Prefs.timeFormat12(appContext))
        rule.open("Estado do serviço")
        rule.waitForText("MQTT: configurato")
        rule.waitForText("Painel: ${Services.config!!.portalName}")
        rule.waitForText("Manutenção: INACTIVE")
        // The centre key dismisses the service status dialog, which the gone check then confirms.
        app.key(KeyEvent.KEYCODE_DPAD_CENTER)
        rule.gone("Manutenção")
        app.key(KeyEvent.KEYCODE_BACK)
        rule.waitForText("Terminar sessão")
        app.key(KeyEvent.KEYCODE_BACK)
        rule.waitForText("Últimos filmes")
        assertTrue(rule.clockIn(app, Regex("^\\d\\d:\\d\\d$")))
    }
}
