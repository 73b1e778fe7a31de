/*
 * Robolectric tests of reminders: the list in the "Lembretes" rail, its remove and watch actions,
 * and the popup when a reminder falls due. remind() writes rows straight into RemindDb with start
 * and end times relative to now, and the rows of both profiles are deleted before each test
 * because the database outlives it. The popup test swaps Services.config to turn the panel's
 * showReminders off, then back on.
 */
package com.lanmelia.client.ui.reminders

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lanmelia.client.Services
import com.lanmelia.client.Stub
import com.lanmelia.client.appContext
import com.lanmelia.client.data.rec.RecDb
import com.lanmelia.client.data.remind.ProgramRemind
import com.lanmelia.client.data.remind.RemindDb
import com.lanmelia.client.settle
import com.lanmelia.client.ui.home.openHome
import com.lanmelia.client.ui.home.rail
import com.lanmelia.client.waitForLiveAt
import com.lanmelia.client.waitForText
import com.lanmelia.client.ui.common.gone
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    @get:Rule(order = 0) val rule = createEmptyComposeRule()
    /**
     * Order 1 places this rule inside the compose rule, so it runs while that rule is still
     * active.
     */
    @get:Rule(order = 1) val dump = com.lanmelia.client.dumpOnFailure(rule)

    /**
     * Programmes the live screen must show once Canal Júnior opens.
     */
    private val junior = listOf("Desenhos Animados", "Aprender a Brincar", "O Mundo dos Animais")
    private val min = 60_000L

    /** A reminder for Canal Júnior's [show], from [fromMin] to [toMin] minutes from now. */
    private fun remind(show: String, fromMin: Long, toMin: Long, profile: String = Stub.USER): ProgramRemind {
        val now = System.currentTimeMillis()
        // Each row is stored with status "new"; the start and end are now plus the given minutes,
        // formatted as RecDb dates.
        RemindDb.get(appContext).insert(ProgramRemind(0, profile, "Canal Júnior", show, "", "105", "3", "Infantil",
            RecDb.format(now + fromMin * min), RecDb.format(now + toMin * min), "new"))
        // Returns the first row of the profile's list, so tests can use its stored id and start.
        return RemindDb.get(appContext).list(profile).first()
    }

    /** The reminders' database stays open in the app's process from test to test. */
    @Before fun clear() = RemindDb.get(appContext).run { listOf(Stub.USER, "user2").forEach { p -> list(p).forEach { delete(it.id) } } }

    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun listsTheUsersRemindersDeletesOneAndWatchOpensTheChannel() {
        val ended = remind("Desenhos Animados", -90, -60)
        remind("O Mundo dos Animais", 120, 150)
        remind("Aprender a Brincar", 120, 150, profile = "user2")
        rule.openHome()
        rule.rail("Lembretes")
        rule.waitForText("Canal Júnior - O Mundo dos Animais")
        // A reminder that has ended stays listed under TERMINADOS and is marked "passed"; another
        // profile's reminder is not shown.
        assert(shown("Canal Júnior - Desenhos Animados") && shown("PRÓXIMOS") && shown("TERMINADOS"))
        assert(!shown("Aprender a Brincar"))
        assertEquals("passed", RemindDb.get(appContext).list(Stub.USER).single { it.id == ended.id }.status)

        rule.onNodeWithText("Canal Júnior - Desenhos Animados").performClick()
        rule.onNodeWithText("Remover").performClick()
        rule.gone("Canal Júnior - Desenhos Animados")
        // Removing one leaves only the upcoming reminder in the database.
        assertEquals(listOf("O Mundo dos Animais"), RemindDb.get(appContext).list(Stub.USER).map { it.show })

        rule.onNodeWithText("Canal Júnior - O Mundo dos Animais").performClick()
        rule.onNodeWithText("Ver em direto").performClick()
        rule.waitForLiveAt(junior)
    }

    @Test
    fun aDueReminderPopsUpOverAnyScreenWhenThePanelEnablesRemindersAndOpensTheChannel() {
        rule.openHome()
        rule.rail("Guia TV")
        rule.waitForText("CHANNEL")
        val cfg = Services.config!!
        val due = remind("Aprender a Brincar", -1, 20)

        // With showReminders off, 21 s of the compose clock pass without a popup.
        Services.config = cfg.copy(showReminders = false)
        rule.mainClock.advanceTimeBy(21_000)
        rule.settle(2000)
        assert(!shown("Começa às"))

        Services.config = cfg
        rule.mainClock.advanceTimeBy(21_000)
        // The popup shows the start stored for the due reminder.
        rule.waitForText("Começa às: ${due.start}")
        assert(shown("Canal Júnior - Aprender a Brincar"))
        // Showing the popup marks the reminder "notified".
        assertEquals("notified", RemindDb.get(appContext).list(Stub.USER).single().status)

        rule.onNodeWithText("Ver agora").performClick()
        rule.waitForLiveAt(junior)
        assert(!shown("Começa às"))
    }
}
