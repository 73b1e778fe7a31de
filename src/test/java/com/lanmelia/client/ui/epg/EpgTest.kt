/*
 * Robolectric tests of the TV guide. openGuide starts with the stored login, opens the rail's
 * "Guia TV" entry and waits for the grid's CHANNEL header. One test checks the hour columns,
 * switching categories and that a tap opens a channel live. The other holds OK on a later
 * programme and checks the reminder and the scheduled recording that its dialog creates.
 */
package com.lanmelia.client.ui.epg

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.lanmelia.client.MainActivity
import com.lanmelia.client.Stub
import com.lanmelia.client.appContext
import com.lanmelia.client.data.rec.RecDb
import com.lanmelia.client.data.rec.RecordingService
import com.lanmelia.client.data.remind.RemindDb
import com.lanmelia.client.hold
import com.lanmelia.client.launchApp
import com.lanmelia.client.openRailItem
import com.lanmelia.client.storedStart
import com.lanmelia.client.textWhere
import com.lanmelia.client.waitFor
import com.lanmelia.client.waitForLiveAt
import com.lanmelia.client.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EpgTest {
    @get:Rule(order = 0) val rule = createEmptyComposeRule()
    /**
     * Order 1 puts the failure dump inside the Compose rule, so the tree is still there when it
     * prints.
     */
    @get:Rule(order = 1) val dump = com.lanmelia.client.dumpOnFailure(rule)

    /**
     * Programme titles that the test expects under the NOTÍCIAS category, in two lists; the info
     * titles also identify the live channel that opens.
     */
    private val news24 = listOf("Jornal da Manhã", "Economia Hoje", "Grande Entrevista", "Última Hora")
    private val info = listOf("Informação Contínua", "Debate Nacional", "Meteorologia")

    private fun openGuide(): ActivityScenario<MainActivity> {
        storedStart()
        return launchApp().also {
            rule.openRailItem("Guia TV")
            rule.waitForText("CHANNEL")
        }
    }

    @Test
    fun gridShowsEachCategorysProgrammesOverSixHoursAndATapOpensTheChannelLive() {
        openGuide()
        // Six hour columns from the current whole hour.
        val hours = Regex("[A-Z]{3} \\d{1,2}:00( [AP]M)?")
        // The unmerged tree counts each hour label on its own; exactly six must exist.
        assertEquals(6, rule.onAllNodes(textWhere(hours::matches), useUnmergedTree = true).fetchSemanticsNodes().size)

        rule.onNodeWithText("DESPORTO").performClick()
        rule.waitForText("Ciclismo")
        rule.onNodeWithText("NOTÍCIAS").performClick()
        (news24 + info).forEach { rule.waitForText(it) }
        // Switching to NOTÍCIAS must remove the sports programme from the grid.
        assertEquals(0, rule.onAllNodesWithText("Ciclismo").fetchSemanticsNodes().size)

        // A title can appear more than once in the grid, so the first node is tapped.
        rule.onAllNodesWithText("Meteorologia").onFirst().performClick()
        rule.waitForLiveAt(info)
    }

    @Test
    fun programmeDialogAddsAReminderAndSchedulesARecording() {
        val app = openGuide()
        rule.onNodeWithText("NOTÍCIAS").performClick()
        rule.waitForText("Meteorologia")
        // The programme after the current one, so neither action refuses it as passed.
        val later = rule.onAllNodes(hasText("Informação Contínua") or hasText("Debate Nacional") or hasText("Meteorologia"))
            .fetchSemanticsNodes()[1]
        // The node's first Text value gives the exact title that later lookups use.
        val title = later.config[androidx.compose.ui.semantics.SemanticsProperties.Text].first().text

        // As a remote reaches it: the programme focused, OK held.
        rule.onAllNodesWithText(title).onFirst().performSemanticsAction(SemanticsActions.RequestFocus)
        app.hold(rule)
        rule.waitForText("Queres agendar a gravação")
        rule.onNodeWithText("Definir lembrete de programa").performClick()
        val r = RemindDb.get(appContext).list(Stub.USER).single()
        assertEquals(listOf("Canal Informação", title, "102", "1", "Notícias", "new"),
            listOf(r.channel, r.show, r.streamId, r.categoryId, r.categoryName, r.status))
        // The reminder must start in the future; the message shows the record and its start if
        // not.
        assert(r.startMs > System.currentTimeMillis()) { "$r ${r.startMs}" }

        // A long press on the same programme reopens its dialog for the recording action.
        rule.onAllNodesWithText(title).onFirst().performTouchInput { longClick() }
        rule.onNodeWithText("Agendar gravação").performClick()
        // single() fails unless exactly one recording is scheduled.
        val rec = RecDb.get(appContext).scheduled().single()
        assertEquals("Canal Informação - $title", rec.title)
        // The recording's date is the same value as the reminder's start.
        assertEquals(r.start, rec.date)
        assert(rec.stream.endsWith("/102.ts")) { rec.stream }
        // Scheduling must also start RecordingService, read from the next service start recorded
        // by the shadow Application.
        assertEquals(RecordingService::class.java.name, shadowOf(appContext as android.app.Application).nextStartedService.component?.className)
    }
}
