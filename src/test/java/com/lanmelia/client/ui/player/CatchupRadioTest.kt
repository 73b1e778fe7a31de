package com.lanmelia.client.ui.player

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import com.lanmelia.client.sees
import com.lanmelia.client.settle
import com.lanmelia.client.texts
import com.lanmelia.client.ui.home.absent
import com.lanmelia.client.ui.home.click
import com.lanmelia.client.ui.home.openHome
import com.lanmelia.client.ui.home.rail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class CatchupRadioTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun catchupListsTheArchiveDaysAndPlaysAPastProgrammeThroughTheTimeshiftUrl() {
        rule.openHome()
        rule.rail("Catch-up")
        rule.sees("NOTÍCIAS (1)")
        rule.settle(1000)
        rule.click("NOTÍCIAS 24")
        val yesterday = SimpleDateFormat("EEEE d MMMM").format(Date(System.currentTimeMillis() - 86_400_000))
        rule.sees(yesterday.replaceFirstChar { it.uppercase() })
        val titles = listOf("Jornal da Manhã", "Economia Hoje", "Grande Entrevista", "Última Hora")
        rule.until("programmes") { rule.texts().any { it.removePrefix("  ") in titles } }
        val programme = rule.texts().first { it.removePrefix("  ") in titles }
        // The programme's row (the clickable around its time and title); it may stand on several days.
        rule.onAllNodes(hasClickAction() and hasAnyDescendant(hasText(programme)), useUnmergedTree = true)[0]
            .performSemanticsAction(SemanticsActions.OnClick)
        rule.sees(programme.trim()) // the player's bar: channel and programme
        rule.until("timeshift playing") { (rule.position() ?: 0) >= 1 }
        rule.absent("Não foi possível reproduzir")
    }

    @Test
    fun radioListsTheStationsAndPlaysAndStopsOne() {
        rule.openHome()
        rule.rail("Rádio")
        rule.sees("RÁDIO CLÁSSICA")
        rule.click("RÁDIO POP")
        rule.sees("Rádio Pop")
        rule.sees("Em reprodução", 40_000)
        rule.click("STOP")
        rule.sees("Em pausa")
        rule.click("REPRODUZIR")
        rule.sees("Em reprodução", 40_000)
    }
}
