/*
 * Robolectric helpers and tests for the app's shared dialogs, driven as a TV remote would drive
 * them. key sends a key to whichever window has it, gone polls until text disappears, and
 * startAtHome launches with the stored login and dismisses the greeting message. open and
 * openFieldDialog only work once the home screen is up. openFieldDialog steps the Compose clock
 * and the main looper by hand until a new dialog shows. The tests cover marking the panel message
 * read, the exit question, D-pad focus between dialog buttons, the parental PIN dialog and the
 * add-profile dialog.
 */
package com.lanmelia.client.ui.common

import android.app.Activity
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.assertIsNotFocused
import androidx.compose.ui.test.hasSetTextAction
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
import com.lanmelia.client.fitDialog
import com.lanmelia.client.launchApp
import com.lanmelia.client.press
import com.lanmelia.client.settle
import com.lanmelia.client.storedStart
import com.lanmelia.client.ui.home.MESSAGE
import com.lanmelia.client.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** A remote key as the device sends it: to the dialog on top when one shows, else to the activity. */
fun ActivityScenario<MainActivity>.key(code: Int) {
    // The latest dialog may already be dismissed, so it is only used while it still shows; a null
    // dialog or one that is not showing sends the key to the activity through press.
    val dialog = ShadowDialog.getLatestDialog()
    if (dialog?.isShowing != true) { press(code); return }
    // Down and up are sent as a pair, so handlers that react to either half of the press see it.
    dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
    dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
}

/** Waits until no node shows [text]. */
fun ComposeTestRule.gone(text: String, timeoutMs: Long = 20_000) {
    // A wall-clock deadline: with the default 20_000 ms the loop gives up after about 200 polls of
    // 100 ms.
    val end = System.currentTimeMillis() + timeoutMs
    // The match is on a substring, so gone("Tens a certeza") also covers the full question. With
    // atLeastOneRootRequired = false, a screen with no Compose root counts as gone and does not
    // throw.
    while (onAllNodesWithText(text, substring = true).fetchSemanticsNodes(atLeastOneRootRequired = false).isNotEmpty()) {
        // The deadline is checked before each settle, and check throws IllegalStateException
        // carrying the text.
        check(System.currentTimeMillis() < end) { "still showing: $text" }
        settle(100)
    }
}

/** A later start with the stored login: the home, once the panel message that greets it is read with OK. */
fun ComposeTestRule.startAtHome(): ActivityScenario<MainActivity> {
    storedStart()
    val app = launchApp()
    // The message must be waiting first; until its dialog shows, key would send OK to the activity
    // instead.
    waitForText(MESSAGE)
    app.key(KeyEvent.KEYCODE_DPAD_CENTER)
    // Waiting for the message to go before looking for the home's "Definições" entry keeps the
    // dialog from hiding it.
    gone(MESSAGE)
    waitForText("Definições")
    return app
}

/** Clicks the item whose text holds [text], scrolled into view first. */
fun ComposeTestRule.open(text: String) = onNodeWithText(text, substring = true).performScrollTo().performClick()

/** Clicks [text] and waits, without Compose's idle wait, for the dialog it opens; then fits it (see [fitDialog]). */
fun ComposeTestRule.openFieldDialog(text: String) {
    // The dialog that was latest before the click is kept, so an older dialog that is still
    // showing is not taken for the new one.
    val before = ShadowDialog.getLatestDialog()
    open(text)
    val end = System.currentTimeMillis() + 10_000
    var dialog = ShadowDialog.getLatestDialog()
    // The loop goes on while the latest dialog is still the old object or is not yet showing.
    while (dialog === before || dialog?.isShowing != true) {
        check(System.currentTimeMillis() < end) { "no dialog from $text" }
        // One 16 ms frame on each clock: the Compose clock runs recomposition and the looper runs
        // posted work such as showing the dialog.
        mainClock.advanceTimeBy(16)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        dialog = ShadowDialog.getLatestDialog()
    }
    fitDialog()
}

@RunWith(RobolectricTestRunner::class)
class SharedUiTest {
    /**
     * Order 0 makes the Compose rule the outer one, so the watcher at order 1 runs inside it and
     * can still read the UI tree when a test fails.
     */
    @get:Rule(order = 0) val rule = createEmptyComposeRule()
    @get:Rule(order = 1) val dump = object : org.junit.rules.TestWatcher() {
        // On failure this prints the whole tree at unlimited depth, keeping only lines with "Text"
        // or "Focused", each prefixed with DUMP.
        override fun failed(e: Throwable, d: org.junit.runner.Description) = println("DUMP " + rule.onAllNodes(androidx.compose.ui.test.isRoot()).printToString(Int.MAX_VALUE).lines().filter { "Text" in it || "Focused" in it }.joinToString("\n"))
    }

    /**
     * An exact match, so "Sim" does not also match longer texts.
     */
    private fun button(text: String): SemanticsNodeInteraction = rule.onNodeWithText(text)

    @Test
    fun panelMessageOkMarksItRead() {
        storedStart()
        val app = launchApp()
        rule.waitForText(MESSAGE)
        app.key(KeyEvent.KEYCODE_DPAD_CENTER)
        rule.gone(MESSAGE)
        // Reading the message with OK stores it in both Prefs and PanelMqtt's state flow.
        assertEquals(MESSAGE, Prefs.lastReadMessage(appContext))
        assertEquals(MESSAGE, PanelMqtt.readMessage.value)
    }

    @Test
    fun exitQuestionRunsEachButtonAndBackDismissesIt() {
        val app = rule.startAtHome()
        // The activity is captured up front so its finishing state can be read after each button.
        lateinit var activity: Activity
        app.onActivity { activity = it }
        app.key(KeyEvent.KEYCODE_BACK)
        rule.waitForText("Tens a certeza de que queres sair?")
        // Back on the open question only dismisses it and does not exit.
        app.key(KeyEvent.KEYCODE_BACK)
        rule.gone("Tens a certeza")
        app.key(KeyEvent.KEYCODE_BACK)
        rule.waitForText("Tens a certeza")
        button("Não").performClick()
        rule.gone("Tens a certeza")
        // "Não" closes the question and keeps the activity running.
        assertFalse(activity.isFinishing)
        app.key(KeyEvent.KEYCODE_BACK)
        rule.waitForText("Tens a certeza")
        button("Sim").performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun dpadMovesFocusBetweenDialogButtonsWithTheRing() {
        val app = rule.startAtHome()
        app.key(KeyEvent.KEYCODE_BACK)
        rule.waitForText("Tens a certeza")
        // Width of the node's bounds in the root, read again each time the lambda is called, so it
        // reflects the current focus.
        val width = { text: String -> button(text).fetchSemanticsNode().boundsInRoot.width }
        val sim = width("Sim")
        button("Sim").assertIsFocused()
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        button("Não").assertIsFocused()
        button("Sim").assertIsNotFocused()
        // The ring scales the focused button up (tvFocus), so its bounds shrink when focus leaves.
        assertTrue(width("Sim") < sim)
        // After the move the focused "Não" is wider than the unfocused "Sim".
        assertTrue(width("Não") > width("Sim"))
        app.key(KeyEvent.KEYCODE_DPAD_LEFT)
        button("Sim").assertIsFocused()
    }

    @Test
    fun pinDialogChecksTheStoredPin() {
        rule.startAtHome()
        // The panel may set another PIN (MQTT parentalpass): the dialog then refuses the default one.
        Prefs.setParentalPin(appContext, "4321")
        rule.open("Filmes")
        rule.waitForText("Adultos")
        rule.openFieldDialog("Adultos")
        rule.waitForText("Controlo parental")
        // The PIN field is the only node that accepts text input, so it is found by that action.
        val pin = rule.onNode(hasSetTextAction())
        pin.performTextInput("0000")
        button("OK").performClick()
        rule.waitForText("PIN incorreto.")
        // The grid's title names the open category: still the first one.
        rule.waitForText("ADICIONADOS RECENTEMENTE")
        pin.performTextReplacement("4321")
        button("OK").performClick()
        rule.gone("Controlo parental")
        // The right PIN closes the dialog, and the grid moves from recently added to the adult
        // category's films.
        rule.gone("ADICIONADOS RECENTEMENTE")
        rule.waitForText("NOITE RESERVADA")
        rule.gone("RIOS DE PORTUGAL")
    }

    @Test
    fun addProfileDialogRefusesAnEmptyNameAndAddsATrimmedOne() {
        rule.startAtHome()
        rule.open("Catch-up")
        rule.waitForText("FAVORITOS")
        rule.open("FAVORITOS")
        rule.open("FAVORITOS")
        rule.waitForText("Adicionar perfil")
        rule.openFieldDialog("Adicionar perfil")
        rule.waitForText("Novo perfil")
        val name = rule.onNode(hasSetTextAction())
        name.performTextInput("   ")
        button("Guardar").performClick()
        rule.waitForText("Novo perfil")
        // A name of only spaces is refused: the dialog stays open and the profile list is
        // unchanged.
        assertEquals(listOf("Default"), FavoritesStore.profiles(appContext))
        name.performTextReplacement("  Sala ")
        button("Guardar").performClick()
        rule.gone("Novo perfil")
        // The name is stored trimmed, added after "Default" and made the current profile.
        assertEquals(listOf("Default", "Sala"), FavoritesStore.profiles(appContext))
        assertEquals("Sala", FavoritesStore.currentProfile(appContext))
    }
}
