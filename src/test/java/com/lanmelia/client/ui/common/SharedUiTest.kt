package com.lanmelia.client.ui.common

import android.app.Activity
import android.view.KeyEvent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.assertIsNotFocused
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.lanmelia.client.MainActivity
import com.lanmelia.client.appContext
import com.lanmelia.client.data.local.FavoritesStore
import com.lanmelia.client.data.local.Prefs
import com.lanmelia.client.data.panel.PanelMqtt
import com.lanmelia.client.launchApp
import com.lanmelia.client.press
import com.lanmelia.client.settle
import com.lanmelia.client.storedStart
import com.lanmelia.client.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The stand-in panel's heartbeat message (stubs/server/data/panel/heartbeat.json). */
const val PANEL_MESSAGE = "Bem-vindo ao serviço de teste. Esta é uma mensagem do painel."

/** A remote key as the device sends it: to the dialog on top when one shows, else to the activity. */
fun ActivityScenario<MainActivity>.key(code: Int) {
    val dialog = ShadowDialog.getLatestDialog()
    if (dialog?.isShowing != true) { press(code); return }
    dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
    dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
}

/** Waits until no node shows [text]. */
fun ComposeTestRule.gone(text: String, timeoutMs: Long = 10_000) {
    val end = System.currentTimeMillis() + timeoutMs
    while (onAllNodesWithText(text, substring = true).fetchSemanticsNodes(atLeastOneRootRequired = false).isNotEmpty()) {
        check(System.currentTimeMillis() < end) { "still showing: $text" }
        settle(100)
    }
}

/** A later start with the stored login: the home, once the panel message that greets it is read with OK. */
fun ComposeTestRule.startAtHome(): ActivityScenario<MainActivity> {
    storedStart()
    val app = launchApp()
    waitForText(PANEL_MESSAGE, timeoutMs = 40_000)
    app.key(KeyEvent.KEYCODE_DPAD_CENTER)
    gone(PANEL_MESSAGE)
    waitForText("Últimos filmes")
    return app
}

/** Clicks the item whose text holds [text], scrolled into view first. */
fun ComposeTestRule.open(text: String) = onNodeWithText(text, substring = true).performScrollTo().performClick()

@RunWith(RobolectricTestRunner::class)
class SharedUiTest {
    @get:Rule(order = 0) val rule = createEmptyComposeRule()
    @get:Rule(order = 1) val dump = object : org.junit.rules.TestWatcher() {
        override fun failed(e: Throwable, d: org.junit.runner.Description) = println("DUMP " + rule.onAllNodes(androidx.compose.ui.test.isRoot()).printToString(Int.MAX_VALUE).lines().filter { "Text" in it || "Focused" in it }.joinToString("\n"))
    }

    private fun button(text: String): SemanticsNodeInteraction = rule.onNodeWithText(text)

    @Test
    fun panelMessageOkMarksItRead() {
        storedStart()
        val app = launchApp()
        rule.waitForText(PANEL_MESSAGE, timeoutMs = 40_000)
        app.key(KeyEvent.KEYCODE_DPAD_CENTER)
        rule.gone(PANEL_MESSAGE)
        assertEquals(PANEL_MESSAGE, Prefs.lastReadMessage(appContext))
        assertEquals(PANEL_MESSAGE, PanelMqtt.readMessage.value)
    }

    @Test
    fun exitQuestionRunsEachButtonAndBackDismissesIt() {
        val app = rule.startAtHome()
        lateinit var activity: Activity
        app.onActivity { activity = it }
        app.key(KeyEvent.KEYCODE_BACK)
        rule.waitForText("Tens a certeza de que queres sair?")
        app.key(KeyEvent.KEYCODE_BACK)
        rule.gone("Tens a certeza")
        app.key(KeyEvent.KEYCODE_BACK)
        rule.waitForText("Tens a certeza")
        button("Não").performClick()
        rule.gone("Tens a certeza")
        assertFalse(activity.isFinishing)
        app.key(KeyEvent.KEYCODE_BACK)
        rule.waitForText("Tens a certeza")
        button("Sim").performClick()
        rule.settle(500)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun dpadMovesFocusBetweenDialogButtonsWithTheRing() {
        val app = rule.startAtHome()
        app.key(KeyEvent.KEYCODE_BACK)
        rule.waitForText("Tens a certeza")
        rule.settle(300)
        val width = { text: String -> button(text).fetchSemanticsNode().boundsInRoot.width }
        val sim = width("Sim")
        button("Sim").assertIsFocused()
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        rule.settle(300)
        button("Não").assertIsFocused()
        button("Sim").assertIsNotFocused()
        // The ring scales the focused button up (tvFocus), so its bounds shrink when focus leaves.
        assertTrue(width("Sim") < sim)
        assertTrue(width("Não") > width("Sim"))
        app.key(KeyEvent.KEYCODE_DPAD_LEFT)
        rule.settle(300)
        button("Sim").assertIsFocused()
    }

    @Test
    fun pinDialogOpensLockedCategoryOnlyForTheRightPin() {
        rule.startAtHome()
        rule.open("Filmes")
        rule.waitForText("ADULTOS", timeoutMs = 30_000)
        rule.open("ADULTOS")
        rule.waitForText("Controlo parental")
        val pin = rule.onNode(hasSetTextAction())
        pin.performTextInput("1234")
        button("OK").performClick()
        rule.waitForText("PIN incorreto.")
        assertTrue(rule.onAllNodesWithText("Noite Reservada").fetchSemanticsNodes().isEmpty())
        pin.performTextReplacement(Prefs.parentalPin(appContext)!!)
        button("OK").performClick()
        rule.gone("Controlo parental")
        rule.waitForText("Noite Reservada")
    }

    @Test
    fun addProfileDialogAddsAProfileAndRefusesAnEmptyName() {
        rule.startAtHome()
        rule.open("Filmes")
        rule.waitForText("FAVORITOS", timeoutMs = 30_000)
        rule.open("FAVORITOS")
        rule.settle(1000)
        rule.open("FAVORITOS")
        rule.waitForText("Adicionar perfil")
        rule.open("Adicionar perfil")
        rule.waitForText("Novo perfil")
        button("Guardar").performClick()
        rule.settle(500)
        rule.waitForText("Novo perfil")
        assertEquals(1, FavoritesStore.profiles(appContext).size)
        rule.onNode(hasSetTextAction() and hasText("", substring = true)).performTextInput("Sala")
        button("Guardar").performClick()
        rule.gone("Novo perfil")
        assertTrue("Sala" in FavoritesStore.profiles(appContext))
        assertEquals("Sala", FavoritesStore.currentProfile(appContext))
    }
}
