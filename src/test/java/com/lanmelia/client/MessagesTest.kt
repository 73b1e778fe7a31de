/*
 * Robolectric tests for the link between the app and the panel over MQTT: the heartbeat message
 * dialog, pushed messages and announcements, remote commands, and remote login. Panel is a Paho
 * client on a local broker. It subscribes to the app's reply topics, queues every message that
 * arrives, and lets a test publish a command and then wait for the matching reply while the UI
 * keeps being pumped through rule.settle. Tests that use the broker go through start, which
 * launches the app and waits until the app's connection log reaches the broker. The other helpers
 * find and open screen items, and print the screen when a test fails.
 */
package com.lanmelia.client

import android.app.Application
import android.os.Looper
import android.os.Process
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lanmelia.client.data.local.Prefs
import com.lanmelia.client.data.panel.PanelMqtt
import com.lanmelia.client.data.xtream.Session
import com.lanmelia.client.data.xtream.SessionStore
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue

/** Waits for the home rail, then opens its item [label]. */
internal fun ComposeTestRule.openRailItem(label: String) {
    // Rail labels carry two leading spaces, so the click targets the exact text "  label". The
    // wait uses the bare label, then a second of settling lets the rail finish before the click.
    waitForText(label)
    settle(1000)
    onNodeWithText("  $label").performClick()
}

/** Prints the screen's text when a test fails. */
internal fun dumpOnFailure(rule: ComposeTestRule) = object : org.junit.rules.TestWatcher() {
    // runCatching keeps an error raised while dumping from replacing the test's own failure.
    override fun failed(e: Throwable, d: org.junit.runner.Description) { runCatching { rule.dumpScreen("FAILED " + d.methodName) } }
}

/**
 * Newlines in node texts become "/", so each dump prints as one line.
 */
internal fun ComposeTestRule.dumpScreen(tag: String) = println("=== $tag: " + texts().joinToString(" | ") { it.replace("\n", "/") })

/** Nodes with a text that [ok] accepts. */
internal fun textWhere(ok: (String) -> Boolean) =
    SemanticsMatcher("text") { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { ok(it.text) } }

/** Waits until the live player plays a channel whose programme on now is one of [programmes]. */
internal fun ComposeTestRule.waitForLiveAt(programmes: List<String>) = waitFor {
    // Searches the unmerged tree, so the "Agora: …" line matches on its own node even where a
    // parent merges its children's texts. The three programmes accepted in the live test cover
    // whichever of the channel's programmes the guide shows as current.
    onAllNodes(textWhere { t -> programmes.any { t.endsWith("Agora: $it") } }, useUnmergedTree = true)
}

/** A panel-side client of the broker the stand-in config names (mosquitto on this machine). */
internal class Panel(private val rule: ComposeTestRule, vararg topics: String) : AutoCloseable {
    /**
     * generateClientId gives each Panel its own client id; a broker drops an earlier connection
     * that uses the same id. MemoryPersistence keeps in-flight messages in memory instead of
     * writing them to files.
     */
    private val client = MqttClient("tcp://127.0.0.1:1883", MqttClient.generateClientId(), MemoryPersistence())
    /**
     * Filled on Paho's callback thread and drained by the test thread in await, hence a blocking
     * queue. Each entry pairs the actual topic with the payload.
     */
    val received = LinkedBlockingQueue<Pair<String, String>>()

    init {
        client.connect()
        // The listener records the concrete topic each message came on. So a wildcard subscription
        // such as "client/+/login" still lets await match "client/<device>/login" exactly.
        topics.forEach { client.subscribe(it) { t, m -> received += t to String(m.payload) } }
    }

    fun publish(topic: String, payload: String) = client.publish(topic, MqttMessage(payload.toByteArray()))

    /** The next payload on [topic] that satisfies [ok], while the app runs on; fails after [ms]. */
    fun await(topic: String, ms: Long = 30_000, ok: (String) -> Boolean = { true }): String {
        val end = System.currentTimeMillis() + ms
        while (true) {
            check(System.currentTimeMillis() < end) { "nothing on $topic" }
            val (t, p) = received.poll() ?: run { rule.settle(100); null } ?: continue
            if (t == topic && ok(p)) return p
        }
    }

    /**
     * Disconnects with a 500 ms limit before close, since Paho's close expects a client that is no
     * longer connected.
     */
    override fun close() { client.disconnectForcibly(500); client.close() }
}

@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    /**
     * The compose rule has order 0 and so is the outer rule. The dump rule runs inside it, and its
     * failed() still sees the screen.
     */
    @get:Rule(order = 0) val rule = createEmptyComposeRule()
    @get:Rule(order = 1) val dump = com.lanmelia.client.dumpOnFailure(rule)

    private val heartbeatMsg = "Bem-vindo ao serviço de teste"
    /**
     * The device id that goes into the per-device topics. start sets it after storedStart has run.
     */
    private lateinit var did: String
    private var panel: Panel? = null
    private lateinit var scenario: androidx.test.core.app.ActivityScenario<MainActivity>

    /**
     * Runs after passing and failing tests alike, so no broker connection is carried into the next
     * test.
     */
    @After fun closePanel() { panel?.close() }

    /** Starts the app with the panel watching its connection, and waits until the app's MQTT link is up. */
    private fun start(session: Session?, vararg topics: String): Panel {
        // The Panel subscribes before launch so the app's connection log is not missed. The wait
        // matches that log on this device's uid and on the session's username, which is "" when
        // the session is null, as in "\"username\":\"\"".
        storedStart(session)
        did = Prefs.deviceId(appContext)
        val p = Panel(rule, "OTTRUN/connectionslogs", *topics).also { panel = it }
        scenario = launchApp()
        p.await("OTTRUN/connectionslogs") { it.contains("\"uid\":\"$did\"") && it.contains("\"username\":\"${session?.username.orEmpty()}\"") }
        return p
    }

    private fun ok() {
        rule.onNodeWithText("OK").performClick()
        rule.waitForIdle()
    }

    /** Runs the main looper past the code's restart delay and returns the activities it started. */
    private fun restarted(): Boolean {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        val app = shadowOf(appContext as Application)
        val started = generateSequence { app.nextStartedActivity }.toList()
        return started.any { it.component?.className == RestartActivity::class.java.name && it.hasExtra(RestartActivity.EXTRA_NEXT) } &&
            ShadowProcess.wasKilled(Process.myPid()).also { ShadowProcess.clearKilledProcesses() }
    }

    @Test
    fun heartbeatMessagePopsUpOnceAndOkMarksItRead() {
        storedStart()
        val app = launchApp()
        rule.waitForText(heartbeatMsg)
        assertEquals(1, rule.onAllNodesWithText(heartbeatMsg, substring = true).fetchSemanticsNodes().size)
        // The dialog's text begins with the heading "Mensagem\n"; removing it leaves the message
        // body, which is what must be stored as read.
        val msg = rule.onAllNodesWithText(heartbeatMsg, substring = true).fetchSemanticsNodes().single()
            .config[SemanticsProperties.Text].first().text.removePrefix("Mensagem\n")
        ok()
        assertEquals(msg, Prefs.lastReadMessage(appContext))
        assertEquals(msg, PanelMqtt.readMessage.value)
        assertEquals(0, rule.onAllNodesWithText(heartbeatMsg, substring = true).fetchSemanticsNodes().size)

        // A later start does not show the message already read.
        app.close()
        launchApp()
        // After this relaunch, 3 s of settling gives the heartbeat time to arrive before the test
        // checks that the read message stays hidden.
        rule.waitForText("Guia TV")
        rule.settle(3000)
        assertEquals(0, rule.onAllNodesWithText(heartbeatMsg, substring = true).fetchSemanticsNodes().size)
    }

    @Test
    fun pushedMessagePopsUpAndPushedAnnouncementShowsInTheHomeAndLiveTickers() {
        // Also subscribes to the user-wide message topic, where the app sends its acknowledgement
        // of a pushed message.
        val p = start(Session(Stub.PORTAL, Stub.USER, Stub.PASS), "client/${Stub.USER}/message")
        rule.waitForText(heartbeatMsg)
        ok()

        // The message goes to this device's topic, and the app answers "Message received" on the
        // user-wide topic before the dialog is checked.
        p.publish("client/${Stub.USER}/$did/message", """{"msg_txt":"Aviso enviado pelo painel"}""")
        p.await("client/${Stub.USER}/message") { it == "Message received" }
        rule.waitForText("Aviso enviado pelo painel")
        ok()
        assertEquals("Aviso enviado pelo painel", Prefs.lastReadMessage(appContext))

        // On this device's own topic, so other devices on the broker keep their tickers.
        p.publish("client/$did/ann/${AppConfig.AN}", """{"announcement":"Novo canal de desporto","ann_disappear":"0"}""")
        rule.waitForText("Novo canal de desporto")

        // Opens the guide's news category and a live channel, to check that the same announcement
        // also runs in the live player's ticker.
        rule.onNodeWithText("  Guia TV").performClick()
        rule.onNodeWithText("NOTÍCIAS").performClick()
        rule.waitForText("Meteorologia")
        rule.onAllNodesWithText("Meteorologia")[0].performClick()
        rule.waitForLiveAt(listOf("Informação Contínua", "Debate Nacional", "Meteorologia"))
        // The ticker runs under the full-screen picture, which OK on the picture opens.
        scenario.press(KeyEvent.KEYCODE_DPAD_CENTER)
        rule.waitForText("Novo canal de desporto")
    }

    @Test
    fun panelCommandsOverMqttDoTheirPart() {
        // Commands go to "client/<user>/<device>/<command>" with an empty payload, and replies
        // come back on "client/<user>/<reply>". Each step waits for its reply before asserting, so
        // the app has finished the command by the time the state is read.
        val reply = "client/${Stub.USER}"
        val p = start(Session(Stub.PORTAL, Stub.USER, Stub.PASS),
            "$reply/appinfo", "$reply/parentalpass", "$reply/resetplayer", "$reply/deletedcache", "$reply/restartapp")
        val base = "$reply/$did"

        p.publish("$base/getappinfo", "")
        assertTrue(p.await("$reply/appinfo").contains("\"uid\":\"$did\""))

        // A PIN other than 0000 is set first, so the reset to "0000" can be seen.
        Prefs.setParentalPin(appContext, "1234")
        p.publish("$base/parentalpass", "")
        p.await("$reply/parentalpass")
        assertEquals("0000", Prefs.parentalPin(appContext))

        // Players are set away from the config's defaults, and the reset must put the live player
        // back to the config's playerLive.
        Prefs.setPlayers(appContext, "VLC", "EXO", "EXO")
        p.publish("$base/resetplayer", "")
        p.await("$reply/resetplayer")
        assertEquals(Services.config!!.playerLive, Prefs.playerLive(appContext))

        val cached = File(appContext.cacheDir, "cached.bin").apply { writeText("x") }
        p.publish("$base/deletedcache", "")
        p.await("$reply/deletedcache")
        // Clearing the cache must both remove the file written just before and restart the app.
        assertTrue(!cached.exists() && restarted())

        p.publish("$base/restartapp", "")
        p.await("$reply/restartapp")
        assertTrue(restarted())
    }

    @Test
    fun panelLoginToAStandaloneDeviceStoresTheSessionAndRestarts() {
        // The wildcard subscription also catches the command the test itself publishes on
        // "client/<device>/login". The await filter skips that message and waits for the app's
        // reply, which starts with "Restarting".
        val p = start(null, "client/+/login")
        rule.waitForText("ENTRAR")
        p.publish("client/$did/login", """{"server":"${Stub.PORTAL}","user":"${Stub.USER}","pass":"${Stub.PASS}"}""")
        p.await("client/$did/login") { it.startsWith("Restarting") }
        // The credentials in the command become the stored session before the app restarts.
        val s = SessionStore.load(appContext)!!
        assertEquals(listOf(Stub.USER, Stub.PASS), listOf(s.username, s.password))
        assertTrue(restarted())
    }
}
