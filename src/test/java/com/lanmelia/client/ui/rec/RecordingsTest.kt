/*
 * Robolectric tests of recordings: recording from the live screen, scheduling by hand and at a set
 * time, adopting .ts files from the folder, playing, stopping, removing, and choosing the folder.
 * Services the app starts are not run by themselves here: RecorderHost takes each queued start
 * intent and delivers it to one RecordingService controller, and this class's until runs that
 * queue on every poll, so waits on the recorder go through it rather than the rule's. The tests
 * share RecDb rows, which are cleared before each test, the RecordingState.recording flag, and the
 * files in Recorder.dir.
 */
package com.lanmelia.client.ui.rec

import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.lanmelia.client.Stub
import com.lanmelia.client.appContext
import com.lanmelia.client.data.local.Prefs
import com.lanmelia.client.data.rec.Rec
import com.lanmelia.client.data.rec.RecDb
import com.lanmelia.client.data.rec.Recorder
import com.lanmelia.client.data.rec.RecordingService
import com.lanmelia.client.data.rec.RecordingState
import com.lanmelia.client.launchApp
import com.lanmelia.client.settle
import com.lanmelia.client.storedStart
import com.lanmelia.client.ui.home.MESSAGE
import com.lanmelia.client.waitFor
import com.lanmelia.client.waitForText
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.net.URL
import java.util.Locale

/** The recording service as Android runs it: each start the app asks for reaches one live instance. */
internal class RecorderHost {
    /**
     * Null before the first start, and again after a service that stopped itself is destroyed.
     */
    var service: ServiceController<RecordingService>? = null
    /**
     * Grows by one for each delivered intent, so the first start gets id 1.
     */
    private var startId = 0

    /** Runs [intent] if it starts the recording service; other intents are left alone. */
    fun start(intent: Intent) {
        // Only intents whose component names RecordingService are run.
        if (intent.component?.className != RecordingService::class.java.name) return
        // A service that has stopped itself is destroyed and dropped, so the next intent creates a
        // fresh instance.
        service?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let { it.destroy(); service = null }
        // create() runs once per instance; later intents reach the same service.
        val s = service ?: Robolectric.buildService(RecordingService::class.java, intent).create().also { service = it }
        // Each delivery runs onStartCommand with flags 0 and the next start id.
        s.withIntent(intent).startCommand(0, ++startId)
    }
}

@RunWith(RobolectricTestRunner::class)
class RecordingsTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Fetched from RecDb on each use.
     */
    private val db get() = RecDb.get(appContext)
    /**
     * Stream 101 on the Stub portal, the channel the live screen plays as Notícias 24.
     */
    private val news24 = "${Stub.PORTAL}/live/${Stub.USER}/${Stub.PASS}/101.ts"

    private val recorder = RecorderHost()
    private val service get() = recorder.service

    private fun runServices() {
        val app = shadowOf(appContext as Application)
        // Delivers every queued start intent and returns once nextStartedService yields null.
        while (true) recorder.start(app.nextStartedService ?: return)
    }

    /** Keeps the app and its services running until [ok] holds; fails after [timeoutMs]. */
    private fun until(timeoutMs: Long = 20_000, what: String = "", ok: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Services are run before each check, so starts the app asks for during the wait are
            // handled.
            runServices()
            if (ok()) return
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            rule.settle(200)
        }
    }

    /**
     * The app's activity sets the process's locale (LocaleUtil.wrap) before any row is written, and RecDb's dates follow
     * the locale each thread first formats with; Robolectric resets it for each test, so it is set first as the app sets
     * it. The database stays open for the process, as in the app: each test starts without rows.
     */
    @Before fun appLocaleAndNoRows() {
        Locale.setDefault(Locale.forLanguageTag(Prefs.resolvedLang(appContext)))
        // Deletes the rows in the three statuses the tests use, since the database persists
        // between tests.
        db.byStatus("Agendado", RecDb.RECORDING_NOW, "Gravado").forEach(db::delete)
    }

    /**
     * Destroying the service keeps a running recorder from reaching the next test.
     */
    @After fun stopService() { service?.destroy() }

    private fun click(text: String) {
        // Waits for an exact match, then clicks the first node when several carry the text.
        rule.waitForText(text, substring = false)
        rule.onAllNodesWithText(text).onFirst().performClick()
    }

    /** A later start with user1 stored and the panel's message already read. */
    private fun home() {
        storedStart()
        Prefs.setLastReadMessage(appContext, MESSAGE)
        launchApp()
        rule.waitForText("  Gravações")
    }

    private fun openRecordings() {
        home()
        // Scrolls first, since the entry may lie below the visible part of the home screen.
        rule.onNodeWithText("  Gravações").performScrollTo().performClick()
        rule.waitForText("Selecionar pasta")
    }

    /**
     * The first n bytes of stream 101 read straight from the server, used as the expected start of
     * a recording.
     */
    private fun streamHead(n: Int): ByteArray = URL(news24).openStream().use { it.readNBytes(n) }

    /**
     * Matches by title prefix, so a recorded row whose title has anything after the channel's name
     * still counts.
     */
    private fun recorded(title: String): Rec? = db.byStatus("Gravado").firstOrNull { it.title.startsWith(title) }

    @Test
    fun recordsTheLiveChannelFromTheLiveScreenUntilStopped() {
        home()
        rule.onNodeWithText("  TV em direto").performClick()
        click("Notícias")
        click("Notícias 24")
        rule.waitForText("GRAVAR")
        click("  GRAVAR")
        // Waits for the shared recording flag, with the service run by until.
        until(what = "recording") { RecordingState.recording.value }
        rule.waitForText("PARAR GRAVAÇÃO")
        val row = db.byStatus(RecDb.RECORDING_NOW).single()
        // Still running after the live stream's first burst: the copy follows the stream.
        until(what = "bytes beyond the first pass") { File(row.path).length() > 200_000 }
        assertEquals(RecDb.RECORDING_NOW, db.byStatus(RecDb.RECORDING_NOW).single().status)

        click("  PARAR GRAVAÇÃO")
        // A stop is complete only once the flag has cleared and a "Gravado" row exists.
        until(what = "stopped") { !RecordingState.recording.value && recorded("Notícias 24") != null }
        rule.waitForText("GRAVAR")
        val file = File(recorded("Notícias 24")!!.path)
        assertEquals(Recorder.dir(appContext), file.parentFile)
        assertTrue(file.name.endsWith(".ts"))
        // 188 × 100 = 18 800 bytes, 100 MPEG-TS packets: the file must begin with exactly the
        // bytes the stream begins with.
        assertArrayEquals(streamHead(188 * 100), file.readBytes().copyOf(188 * 100))
    }

    @Test
    fun schedulesByHandFromTheChannelPickerDateTimeAndDuration() {
        openRecordings()
        click("Add")
        click("Selecionar canal")
        click("Notícias")
        click("Canal Informação")
        rule.waitForText("Canal Informação")
        // Tomorrow, one hour later, five minutes earlier, for 35 minutes.
        val start = (System.currentTimeMillis() / 300_000 + 1) * 300_000 + 24 * 3_600_000L + 3_600_000L - 300_000
        // The four steppers go, in order, +1 day, +1 hour, −5 minutes and a longer duration,
        // giving 35 minutes.
        rule.onAllNodesWithText("+")[0].performClick()
        rule.onAllNodesWithText("+")[1].performClick()
        rule.onAllNodesWithText("−")[2].performClick()
        rule.onAllNodesWithText("+")[3].performClick()
        click("Agendar")
        rule.waitForText("Agendado")
        val row = db.scheduled().single()
        assertEquals(listOf("Canal Informação", "${Stub.PORTAL}/live/${Stub.USER}/${Stub.PASS}/102.ts", 35, RecDb.format(start)),
            listOf(row.title, row.stream, row.length, row.date))
        // The service is armed for it and waits.
        runServices()
        rule.settle(500)
        assertFalse(shadowOf(service!!.get()).isStoppedBySelf)
        assertEquals("Agendado", db.scheduled().single().status)
    }

    @Test
    fun aScheduledRecordingStartsAndFinishesAtItsTime() {
        openRecordings()
        // As the guide schedules a programme: a row, then the service watches. It starts at the next whole minute.
        val now = System.currentTimeMillis()
        // The next whole minute, or the one after if less than 5 s remain, so the service has time
        // to arm: now at 12:00:57 (57 000 ms > 55 000) gives 12:02:00.
        val startMs = (now / 60_000 + if (now % 60_000 > 55_000) 2 else 1) * 60_000
        // A one-minute recording of stream 101 in status "Agendado".
        db.insert("Notícias 24 - Jornal", "", news24, "Agendado", 1, RecDb.format(startMs))
        RecordingService.watch(appContext)
        until(what = "armed") { service != null }
        // Until 1 s before the start, the one row must stay "Agendado", checked once a second.
        while (System.currentTimeMillis() < startMs - 1000) {
            assertEquals("Agendado", db.byStatus("Agendado", RecDb.RECORDING_NOW, "Gravado").single().status)
            rule.settle(1000)
        }
        until(what = "started") { db.byStatus(RecDb.RECORDING_NOW).isNotEmpty() }
        // The recording must start between 1 s early and 5 s late.
        assertTrue(System.currentTimeMillis() in startMs - 1000..startMs + 5000)
        click("As minhas gravações agendadas")
        rule.waitForText(RecDb.RECORDING_NOW)
        // 75 s covers the one-minute length and the margins.
        until(75_000, "finished") { recorded("Notícias 24 - Jornal") != null }
        // It must finish 59 to 65 s after the start, in line with the length of 1 minute.
        assertTrue(System.currentTimeMillis() in startMs + 59_000..startMs + 65_000)
        val file = File(recorded("Notícias 24 - Jornal")!!.path)
        val size = file.length()
        rule.settle(1500)
        // The size must not change over 1.5 s, so writing has stopped.
        assertEquals(size, file.length())
        assertTrue(size > 150_000)
        assertFalse(RecordingState.recording.value)
    }

    @Test
    fun adoptsTsFilesInTheFolderAndListsRecordedAndScheduled() {
        // A 50-packet .ts file must be adopted as a recording titled by its name without ".ts";
        // the .txt file must not be.
        File(Recorder.dir(appContext), "Final da Taça-1700000000000.ts").writeBytes(streamHead(188 * 50))
        File(Recorder.dir(appContext), "notas.txt").writeText("not a recording")
        // A schedule an hour ahead must appear only in the scheduled list, never among the
        // recordings.
        db.insert("Desporto 1 - Ciclismo", "", news24, "Agendado", 30, RecDb.format(System.currentTimeMillis() + 3_600_000))
        openRecordings()
        rule.waitForText("Final da Taça-1700000000000")
        assertEquals(listOf("Final da Taça-1700000000000"), db.byStatus("Gravado").map { it.title })
        assertEquals(0, rule.onAllNodesWithText("Desporto 1 - Ciclismo").fetchSemanticsNodes().size)
        click("As minhas gravações agendadas")
        rule.waitForText("Desporto 1 - Ciclismo")
        rule.waitForText("30 min")
        assertEquals(0, rule.onAllNodesWithText("Final da Taça-1700000000000").fetchSemanticsNodes().size)
    }

    @Test
    fun playsARecording() {
        // 800 packets, 150 400 bytes, enough for the engine to read a length of 1 to 9 s, per the
        // pattern checked below.
        File(Recorder.dir(appContext), "Jogo-A-1700000000000.ts").writeBytes(streamHead(188 * 800))
        openRecordings()
        click("Jogo-A-1700000000000")
        click("Reproduzir")
        // The player's bar names the recording without its number, and shows the length the engine read from the file.
        rule.waitForText("Jogo-A", substring = false)
        // Searches the unmerged tree for a text node matching 00:01 to 00:09.
        rule.waitFor { onAllNodes(SemanticsMatcher("length") { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("00:0[1-9]").matches(it.text) } }, useUnmergedTree = true) }
    }

    @Test
    fun stopsARecordingInProgressFromTheList() {
        openRecordings()
        // Starts the recording through the service directly, bypassing the screen.
        RecordingService.start(appContext, news24, "Notícias 24")
        until(what = "recording") { RecordingState.recording.value }
        click("As minhas gravações agendadas")
        rule.waitForText(RecDb.RECORDING_NOW)
        click("Notícias 24")
        // A recording in progress can be stopped, not removed.
        assertEquals(0, rule.onAllNodesWithText("Remover").fetchSemanticsNodes().size)
        // Stopping must leave a "Gravado" row whose file holds data.
        click("Parar gravação")
        until(what = "stopped") { recorded("Notícias 24") != null }
        assertFalse(RecordingState.recording.value)
        assertTrue(File(recorded("Notícias 24")!!.path).length() > 0)
    }

    @Test
    fun removesARecordingWithItsFileAndCancelsASchedule() {
        // A one-packet file and a schedule a day ahead, to remove each in turn.
        val file = File(Recorder.dir(appContext), "Velho-1700000000000.ts").apply { writeBytes(ByteArray(188)) }
        db.insert("Amanhã", "", news24, "Agendado", 30, RecDb.format(System.currentTimeMillis() + 86_400_000))
        openRecordings()
        click("Velho-1700000000000")
        click("Remover")
        rule.waitForText("Queres remover")
        click("Sim")
        // The empty-list message shows once the only recording is removed along with its file and
        // row.
        rule.waitForText("Ainda não tens gravações")
        assertFalse(file.exists())
        assertTrue(db.byStatus("Gravado").isEmpty())

        click("As minhas gravações agendadas")
        click("Amanhã")
        click("Remover")
        click("Sim")
        // Removing the schedule must leave no scheduled rows.
        rule.waitForText("Ainda não tens gravações")
        assertTrue(db.scheduled().isEmpty())
    }

    @Test
    fun choosesTheStorageFolderThatRecordingsGoTo() {
        openRecordings()
        click("Selecionar pasta")
        rule.waitForText("Alterar pasta de gravação")
        // The first storage location's label and folder.
        val (label, dir) = Recorder.locations(appContext).first()
        click(label)
        // The choice shows as "label - path" before it is confirmed.
        rule.waitForText("$label - ${dir.absolutePath}")
        click("OK")
        // Confirming stores the folder's path, and Recorder.dir then returns that folder.
        assertEquals(dir.absolutePath, Prefs.recPath(appContext))
        assertEquals(dir, Recorder.dir(appContext))
    }
}
