package com.lanmelia.client

import android.content.Context
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lanmelia.client.data.local.Prefs
import com.lanmelia.client.data.panel.forPortal
import com.lanmelia.client.data.xtream.ContentCache
import com.lanmelia.client.data.xtream.Session
import com.lanmelia.client.data.xtream.SessionStore
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** What the stand-ins in stubs/ serve (stubs/server/data), as the tests use it. */
object Stub {
    const val PORTAL = "http://xtream.example"
    const val USER = "user1"
    const val PASS = "pass1"
}

val appContext: Context get() = ApplicationProvider.getApplicationContext()

/**
 * A later start of the app: the intro was seen, and with [session] a login is stored. The app's process (App,
 * Startup.begin) starts before a test can store the session, so this also does what Startup does for a session stored
 * at the process's start: the config for the stored portal, and the catalogue prefetch on its server, which the boot
 * then waits for.
 */
fun storedStart(session: Session? = Session(Stub.PORTAL, Stub.USER, Stub.PASS)) {
    Prefs.setIntroShown(appContext, true)
    session?.let {
        SessionStore.save(appContext, it)
        runBlocking { Services.config = Startup.config().forPortal(Prefs.selectedPortal(appContext)) }
        ContentCache.prefetch(it.copy(serverBase = Services.serverBase!!))
    }
}

fun launchApp(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

/**
 * Gives the dialog on top, if one shows, a fixed width. On a screen wider than 320dp Robolectric lays out a
 * wrap-content dialog window holding a text field again and again without end (robolectric/robolectric#8460), so
 * Compose never gets idle; a device does not do that.
 */
fun fitDialog() {
    val window = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window ?: return
    if (window.attributes.width != MATCH_PARENT) window.setLayout(MATCH_PARENT, WRAP_CONTENT)
}

/** Lets the app's network threads and timers run for about [ms], keeping the main looper turning. */
fun ComposeTestRule.settle(ms: Long) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        Thread.sleep(50)
        mainClock.advanceTimeBy(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        fitDialog()
        waitForIdle()
    }
}

/** Waits (in real time, the servers being real) until [find] finds a node; fails after [timeoutMs]. */
fun ComposeTestRule.waitFor(
    timeoutMs: Long = 20_000,
    find: ComposeTestRule.() -> SemanticsNodeInteractionCollection,
) {
    val end = System.currentTimeMillis() + timeoutMs
    while (find().fetchSemanticsNodes(atLeastOneRootRequired = false).isEmpty()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for a node" }
        settle(100)
    }
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = true, timeoutMs: Long = 20_000) =
    waitFor(timeoutMs) { onAllNodesWithText(text, substring = substring, useUnmergedTree = true) }

/** Every text on screen, in the order drawn. */
fun ComposeTestRule.texts(): List<String> {
    val t = mutableListOf<String>()
    fun walk(n: SemanticsNode) { n.config.getOrNull(SemanticsProperties.Text)?.forEach { t += it.text }; n.children.forEach(::walk) }
    onAllNodes(isRoot()).fetchSemanticsNodes(atLeastOneRootRequired = false).forEach(::walk)
    return t
}

/** The first view of [type] on the activity's screen. */
fun <T : View> ActivityScenario<MainActivity>.view(type: Class<T>): T? {
    var found: T? = null
    fun walk(v: View) { if (found == null && type.isInstance(v)) found = type.cast(v); (v as? ViewGroup)?.let { g -> repeat(g.childCount) { walk(g.getChildAt(it)) } } }
    onActivity { walk(it.window.decorView) }
    return found
}

/** A remote key, sent through the activity as the device would. */
fun ActivityScenario<MainActivity>.press(code: Int) {
    onActivity {
        it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }
    refocus(code)
}

/** OK held past the long-press timeout, as a remote holds it. */
fun ActivityScenario<MainActivity>.hold(rule: ComposeTestRule) {
    onActivity { it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)) }
    rule.settle(1000)
    onActivity { it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER)) }
}

/**
 * What a device's ViewRootImpl does with an arrow key while no view holds the focus (the focused item left the screen
 * before the next one could take it): the window's default focus, a dialog's when one shows. Robolectric hands keys
 * to the root view alone.
 */
fun ActivityScenario<MainActivity>.refocus(code: Int) {
    val root = keyWindow()
    if (code in KeyEvent.KEYCODE_DPAD_UP..KeyEvent.KEYCODE_DPAD_RIGHT && root.findFocus() == null) root.restoreDefaultFocus()
}

/** The window that takes the keys: a showing dialog's, else the activity's. */
fun ActivityScenario<MainActivity>.keyWindow(): View {
    var root: View? = null
    onActivity { root = (ShadowDialog.getLatestDialog()?.takeIf { d -> d.isShowing }?.window ?: it.window).decorView }
    return root!!
}
