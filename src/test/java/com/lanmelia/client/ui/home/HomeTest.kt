package com.lanmelia.client.ui.home

import android.view.KeyEvent
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import com.lanmelia.client.sees
import com.lanmelia.client.MainActivity
import com.lanmelia.client.appContext
import com.lanmelia.client.data.local.Prefs
import com.lanmelia.client.launchApp
import com.lanmelia.client.press
import com.lanmelia.client.settle
import com.lanmelia.client.view
import com.lanmelia.client.storedStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

const val MESSAGE = "Bem-vindo ao serviço de teste. Esta é uma mensagem do painel."

/**
 * Later start with the stand-in's user1 stored and the panel's message read (SharedUiTest reads it): through boot to
 * home, with no message dialog to take the focus from the first poster.
 */
internal fun ComposeTestRule.openHome(): ActivityScenario<MainActivity> {
    storedStart()
    Prefs.setLastReadMessage(appContext, MESSAGE)
    return launchApp().also { sees("Últimos filmes") }
}

internal fun ComposeTestRule.absent(text: String) =
    assertTrue("'$text' on screen", onAllNodesWithText(text, substring = true, useUnmergedTree = true)
        .fetchSemanticsNodes(atLeastOneRootRequired = false).isEmpty())

/** Puts the focus on the hero's Watch button, as the D-pad would from the first row. */
private fun ComposeTestRule.focusWatch() {
    sees("▶  Ver agora")
    onAllNodes(hasClickAction() and hasAnyDescendant(hasText("▶  Ver agora")), useUnmergedTree = true)[0]
        .performSemanticsAction(SemanticsActions.RequestFocus)
    settle(300)
}

internal fun ComposeTestRule.click(text: String) = onNodeWithText(text, useUnmergedTree = true).performClick()

/** Clicks a nav-rail entry (its label follows two spaces). */
internal fun ComposeTestRule.rail(label: String) =
    onNodeWithText("  $label", useUnmergedTree = true).performScrollTo().performClick()

internal fun ActivityScenario<MainActivity>.keys(rule: ComposeTestRule, vararg codes: Int) = codes.forEach {
    press(it)
    rule.settle(600)
}

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun homeShowsHeroAndTheLatestFilmsSeriesAndSportsRows() {
        val app = rule.openHome()
        // The hero starts on the newest film, with its info line.
        rule.sees("Rios de Portugal")
        rule.sees("FILME  ·  ★ 8.2 · 2023 · Documentário")
        // The first film poster has the focus and is the newest film.
        app.keys(rule, KeyEvent.KEYCODE_DPAD_CENTER)
        rule.sees("Reproduzir")
        app.keys(rule, KeyEvent.KEYCODE_BACK)
        rule.sees("Últimos filmes")
        // Below: the newest series first, then the panel's sports events.
        app.keys(rule, KeyEvent.KEYCODE_DPAD_DOWN)
        rule.sees("Últimas séries")
        app.keys(rule, KeyEvent.KEYCODE_DPAD_CENTER)
        rule.sees("Temporada 1")
        rule.sees("Família Ventura")
        app.keys(rule, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)
        rule.sees("Jogos")
        rule.sees("Atlético Norte")
        rule.sees("2 - 1")
        rule.sees("União Oeste")
    }

    @Test
    fun eachRailEntryOpensItsScreen() {
        val app = rule.openHome()
        listOf(
            "TV em direto" to "TV EM DIRETO", "Filmes" to "FILMES", "Séries" to "SÉRIES", "Guia TV" to "GUIDE",
            "Catch-up" to "NOTÍCIAS 24", "Rádio" to "RÁDIO CLÁSSICA", "Favoritos" to "FAVORITOS",
            "Lembretes" to "Lembretes de programas", "Gravações" to "As minhas gravações",
            "Conta" to "Nome de utilizador", "VPN" to "O TEU IP", "Definições" to "Terminar sessão",
        ).forEach { (entry, screen) ->
            rule.rail(entry)
            rule.sees(screen)
            app.keys(rule, KeyEvent.KEYCODE_BACK)
            rule.sees("Últimos filmes")
        }
    }

    @Test
    fun heroWatchOpensTheFilmOrSeriesAndTrailerOpensTheTrailer() {
        val app = rule.openHome()
        // Watch of the first hero, a film without a trailer.
        rule.focusWatch()
        app.keys(rule, KeyEvent.KEYCODE_DPAD_CENTER)
        rule.sees("Reproduzir")
        app.keys(rule, KeyEvent.KEYCODE_BACK)
        rule.focusWatch()
        rule.absent("▶  Trailer")
        // Right on Watch pages the hero to the newest series, which has a trailer.
        app.keys(rule, KeyEvent.KEYCODE_DPAD_RIGHT)
        rule.sees("SÉRIE  ·  ★ 6 · 2022")
        rule.sees("▶  Trailer")
        app.keys(rule, KeyEvent.KEYCODE_DPAD_CENTER)
        rule.sees("Temporada 1")
        app.keys(rule, KeyEvent.KEYCODE_BACK)
        rule.focusWatch()
        // Right now moves to Trailer, which opens the series' YouTube trailer.
        app.keys(rule, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER)
        rule.settle(1000)
        val page: String? = shadowOf(app.view(WebView::class.java)!!).lastLoadDataWithBaseURL.data
        assertTrue(page, page!!.contains("youtube.com/embed/Zx1cV3bN5mQ"))
    }

    @Test
    fun searchBoxOpensSearch() {
        rule.openHome()
        rule.click("  Pesquisar canais, filmes e séries")
        rule.waitForIdle()
        rule.absent("Últimos filmes")
        rule.sees("Pesquisar")
    }

    @Test
    fun announcementTickerShowsAndHidesOnThePanelsTimings() {
        rule.openHome()
        val ticker = "Anúncio do painel: nova programação disponível esta semana."
        rule.sees(ticker)
        // The panel: shown for 20 s, then hidden for 30 min, and again.
        rule.mainClock.advanceTimeBy(15_000)
        rule.sees(ticker)
        rule.mainClock.advanceTimeBy(6_000)
        rule.absent(ticker)
        rule.mainClock.advanceTimeBy(29 * 60_000L, ignoreFrameDuration = true)
        rule.absent(ticker)
        rule.mainClock.advanceTimeBy(61_000, ignoreFrameDuration = true)
        rule.sees(ticker)
    }

    @Test
    fun expiryLabelShowsWhenThePanelAllowsIt() {
        rule.openHome()
        rule.sees("Subscription Till: 01-janeiro-2030")
    }
}

/** The panel's message, in a class of its own: once read, it stays read in the app's process. */
@RunWith(RobolectricTestRunner::class)
class HomeMessageTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun panelMessageShowsWithItsBadgeAndOkMarksItRead() {
        storedStart()
        launchApp()
        rule.sees("Últimos filmes")
        rule.sees(MESSAGE)
        // The rail's message entry carries the unread badge (two more parts than an entry without one).
        assertEquals(railParts("Definições") + 2, railParts("Mensagem"))
        rule.click("OK")
        rule.settle(500)
        rule.absent(MESSAGE)
        assertEquals(MESSAGE, Prefs.lastReadMessage(appContext))
        assertEquals(railParts("Definições"), railParts("Mensagem"))
        // The rail entry still shows the message.
        rule.rail("Mensagem")
        rule.sees(MESSAGE)
        rule.click("OK")
        rule.settle(500)
        rule.absent(MESSAGE)
    }

    /** How many layout parts the rail row labelled [label] has. */
    private fun railParts(label: String): Int {
        val row = rule.onNodeWithText("  $label").fetchSemanticsNode().layoutInfo
        return (row.javaClass.getMethod("getChildren\$ui_release").invoke(row) as List<*>).size
    }
}
