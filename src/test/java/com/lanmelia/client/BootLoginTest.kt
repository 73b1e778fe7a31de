/*
 * Robolectric UI tests for the start of the app: the intro on a first start, the login screen,
 * restoring a stored session, choosing a server, and the exit prompt on home. The top-level
 * helpers are shared with the other test files. panelVariant switches the stub panel's config,
 * sees waits for a text and reports the screen's text when the wait fails, and logIn and
 * typeAndNext drive the login fields through the keyboard's Next action. Each test sets its stored
 * state first (storedStart, Prefs), then launches the app and checks texts in the order a user
 * meets them.
 */
package com.lanmelia.client

import android.app.Activity
import android.view.KeyEvent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import com.lanmelia.client.data.local.Prefs
import com.lanmelia.client.data.xtream.Session
import com.lanmelia.client.data.xtream.SessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URL

/** From now on this process gets the panel config with stubs/server/data/panel/variants/[name].json over it ("" = plain). */
fun panelVariant(name: String) {
    // Used only for its side effect on the stub server. readText blocks until the server has
    // answered, so the new variant is in place before the next line runs, and it throws if the
    // server cannot be reached.
    URL("http://panel.example/stub/variant?name=$name").readText()
}

/**
 * The home rail's heading; the tests take its presence as proof that home has opened.
 */
const val HOME = "Últimos filmes"

/** Waits until [text] shows (the first start of a process may take long), telling what the screen shows when it times out. */
fun ComposeTestRule.sees(text: String, timeoutMs: Long = 30_000) = try {
    // Only a timeout, which surfaces as IllegalStateException, is turned into an AssertionError.
    // JUnit then reports it as a failed check, with the screen's text in the message; other
    // exceptions pass through unchanged.
    waitForText(text, timeoutMs = timeoutMs)
} catch (e: IllegalStateException) {
    throw AssertionError("\"$text\" not shown; the screen shows: ${texts()}", e)
}

/** Logs in on the login screen as a user does: the field's editor, the text, the keyboard's Next, then ENTRAR. */
fun ComposeTestRule.logIn(user: String, pass: String) {
    // Clicking the username label opens its editor; after that, Next on each editor moves on to
    // the next field.
    onNodeWithText("Nome de utilizador").performClick()
    typeAndNext(user)
    typeAndNext(pass) // Next on the username opens the password's editor
    onNodeWithText("ENTRAR").performClick()
}

/**
 * Acts on onNode(hasSetTextAction()), which needs exactly one matching node, so only one text
 * editor may be open at a time. The text is replaced rather than appended, which lets a field that
 * already holds text be typed over, and the 1200 ms settle gives the next editor time to open.
 */
fun ComposeTestRule.typeAndNext(text: String) {
    waitFor { onAllNodes(hasSetTextAction()) }
    onNode(hasSetTextAction()).performTextReplacement(text)
    onNode(hasSetTextAction()).performImeAction()
    settle(1200)
}

@RunWith(RobolectricTestRunner::class)
class BootLoginTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * The intro is judged by whether the activity's view tree holds a media3 PlayerView.
     */
    private fun ActivityScenario<MainActivity>.showsIntro() = view(PlayerView::class.java) != null

    @Test
    fun firstStartShowsTheIntroAndLaterStartsGoStraightToBoot() {
        // The first launch must show the intro with no login button. DPAD_CENTER skips the intro,
        // and a second launch in the same test then goes straight to ENTRAR, so the intro having
        // been seen is kept across launches.
        val first = launchApp()
        rule.settle(1500)
        assertTrue(first.showsIntro())
        rule.onAllNodesWithText("ENTRAR").assertCountEquals(0)
        first.press(KeyEvent.KEYCODE_DPAD_CENTER)
        rule.sees("ENTRAR")
        assertFalse(first.showsIntro())
        first.close()
        val later = launchApp()
        rule.settle(300)
        assertFalse(later.showsIntro())
        rule.sees("ENTRAR")
    }

    @Test
    fun bootRestoresAStoredSessionOnTheConfiguredServer() {
        // The only home of user1 in this class: its expiry label comes from a login with the restored session.
        storedStart(Session("http://old.example", Stub.USER, Stub.PASS))
        // The session names an old server, yet home must still open; the subscription label
        // appearing shows that a login with the restored credentials took place.
        launchApp()
        rule.sees(HOME)
        rule.sees("Subscription Till:")
    }

    @Test
    fun theRemoteAloneLogsInAndTheLoginIsRemembered() {
        // Portal 1 is chosen ahead of launch, which skips the server picker that
        // theServerIsChosenWhenThePanelOffersSeveral shows when no portal is set.
        storedStart(session = null)
        Prefs.setSelectedPortal(appContext, 1)
        val app = launchApp()
        rule.sees("ENTRAR")
        rule.settle(500)
        // The username field must hold focus on entry, so the remote can work without any click.
        rule.onNodeWithText("Nome de utilizador").assertIsFocused()
        // Opens the focused field's editor; each IME action below then moves on, first to the
        // password and then to the ENTRAR button, which the final DPAD_CENTER presses.
        app.press(KeyEvent.KEYCODE_DPAD_CENTER)
        rule.settle(1000)
        rule.onNode(isFocused()).performTextInput("user2")
        rule.onNode(isFocused()).performImeAction()
        rule.settle(1200)
        rule.onNode(isFocused()).performTextInput("pass2")
        rule.onNode(isFocused()).performImeAction()
        rule.settle(1200)
        app.press(KeyEvent.KEYCODE_DPAD_CENTER)
        rule.sees(HOME)
        app.close()
        // The relaunch reaches home with no login screen, which shows that the login was stored.
        launchApp()
        rule.sees(HOME)
        rule.onAllNodesWithText("ENTRAR").assertCountEquals(0)
    }

    @Test
    fun emptyFieldsAndAWrongPasswordEachGiveTheirMessage() {
        storedStart(session = null)
        // Portal 0 (the first server). The empty-field check comes first, then a wrong password,
        // and no session may be stored after either.
        Prefs.setSelectedPortal(appContext, 0)
        launchApp()
        rule.sees("ENTRAR")
        rule.onNodeWithText("ENTRAR").performClick()
        rule.sees("Introduz o nome de utilizador e a palavra-passe")
        rule.logIn(Stub.USER, "errada")
        rule.sees("Credenciais inválidas ou conta inativa")
        assertEquals(null, SessionStore.load(appContext))
    }

    @Test
    fun theServerIsChosenWhenThePanelOffersSeveral() {
        // With no portal selected and several servers offered, the picker comes before the login.
        storedStart(session = null)
        launchApp()
        rule.sees("Selecionar servidor")
        rule.onNodeWithText("Servidor Secundário").performClick()
        rule.sees("Server: Servidor Secundário")
        rule.logIn("user2", "pass2") // an account only the second server has
        rule.sees(HOME)
        assertEquals("http://xtream2.example", SessionStore.load(appContext)?.serverBase)
    }

    @Test
    fun backOnHomeAsksBeforeLeaving() {
        // Portal 1 together with a session on the second server, so boot goes straight to home.
        Prefs.setSelectedPortal(appContext, 1)
        storedStart(Session("http://xtream2.example", "user2", "pass2"))
        val app = launchApp()
        rule.sees(HOME)
        rule.sees("Bem-vindo ao serviço de teste")
        rule.onNodeWithText("OK").performClick() // the panel's message comes first
        app.press(KeyEvent.KEYCODE_BACK)
        rule.sees("Tens a certeza de que queres sair?")
        rule.onNodeWithText("Não").performClick()
        rule.settle(500)
        rule.onAllNodesWithText("Tens a certeza de que queres sair?").assertCountEquals(0)
        // The activity is captured before the second Back, so that isFinishing can be read after
        // "Sim" closes it.
        lateinit var activity: Activity
        app.onActivity { activity = it }
        app.press(KeyEvent.KEYCODE_BACK)
        rule.sees("Tens a certeza de que queres sair?")
        rule.onNodeWithText("Sim").performClick()
        rule.settle(500)
        assertTrue(activity.isFinishing)
    }
}
