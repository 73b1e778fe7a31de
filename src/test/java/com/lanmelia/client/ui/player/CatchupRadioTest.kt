package com.lanmelia.client.ui.player

import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.lanmelia.client.sees
import com.lanmelia.client.settle
import com.lanmelia.client.texts
import com.lanmelia.client.ui.home.absent
import com.lanmelia.client.ui.home.click
import com.lanmelia.client.ui.home.keys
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

    /** By the remote, as a user goes: the catch-up list's channel, yesterday in its archive, a past programme. */
    @Test
    fun catchupListsTheArchiveDaysAndPlaysAPastProgrammeThroughTheTimeshiftUrl() {
        val app = rule.openHome()
        app.keys(rule, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN)
        rule.onNode(isFocused()).assert(hasText("Catch-up", substring = true))
        app.keys(rule, KEYCODE_DPAD_CENTER)
        rule.sees("NOTÍCIAS (1)")
        rule.settle(1000)
        // The list's first row, then the channel's card.
        app.keys(rule, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        val yesterday = SimpleDateFormat("EEEE d MMMM").format(Date(System.currentTimeMillis() - 86_400_000))
        rule.sees(yesterday.replaceFirstChar { it.uppercase() })
        // The days' column (today's row, where the focus comes back in), yesterday's row, then one of its programmes.
        app.keys(rule, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        val titles = listOf("Jornal da Manhã", "Economia Hoje", "Grande Entrevista", "Última Hora")
        rule.until("programmes") { rule.texts().any { it.removePrefix("  ") in titles } }
        app.keys(rule, KEYCODE_DPAD_RIGHT)
        val programme = rule.onNode(isFocused()).fetchSemanticsNode().config.getOrNull(SemanticsProperties.Text).orEmpty()
            .map { it.text.trim() }.first { it in titles }
        app.keys(rule, KEYCODE_DPAD_CENTER)
        rule.sees(programme) // the player's bar: channel and programme
        rule.until("timeshift playing") { (rule.position() ?: 0) >= 1 }
        rule.absent("Não foi possível reproduzir")
    }

    /** The catch-up list's adult category asks for the PIN before its channels show, as the channel lists do. */
    @Test
    fun anAdultCatchupCategoryAsksForThePin() {
        val app = rule.openHome()
        app.keys(rule, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        rule.sees("ZONA ADULTOS (1)")
        // FAVORITOS, the two channels' categories, then the adult one.
        app.keys(rule, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        rule.sees("Controlo parental")
        rule.absent("CANAL NOTURNO")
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
