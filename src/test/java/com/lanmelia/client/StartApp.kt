package com.lanmelia.client

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.InputDevice
import android.view.KeyEvent
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso.onView
import androidx.test.espresso.UiController
import androidx.test.espresso.ViewAction
import androidx.test.espresso.matcher.ViewMatchers.isRoot
import androidx.test.platform.app.InstrumentationRegistry
import com.lanmelia.client.ui.player.deviceCodecs
import com.lanmelia.client.ui.rec.RecorderHost
import com.lanmelia.client.ui.vpn.TunnelHost
import com.lanmelia.client.ui.vpn.grantConsent
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The app's start here: launches MainActivity under Robolectric and drives it with the steps in the system property
 * app.keys (UP DOWN LEFT RIGHT ENTER BACK MENU, HOLD for a held OK, text:WORDS, IME for the keyboard's action,
 * wait:MS), printing the text on screen and the toasts shown after each step and, in NATIVE graphics mode, writing
 * target/start/step-N.png. Run by start.sh, not by the test run.
 * It plays the host's part as the tests do: the device's media decoders before MainActivity launches, the main looper's
 * clock (settle), the VPN tunnel and recording services the app starts, the user who accepts the system's VPN consent, and the tests'
 * way round Robolectric's endless layout of a dialog holding a text field (fitDialog).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()
    private val tunnel = TunnelHost()
    private val recorder = RecorderHost()
    private lateinit var app: ActivityScenario<MainActivity>
    private var toasts = 0

    @Test
    fun run() {
        val steps = System.getProperty("app.keys").orEmpty().split(" ").filter { it.isNotBlank() }
        // A remote, not a touch screen: focus shows and clickable items take it.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        deviceCodecs()
        app = launchApp()
        settle(4000)
        show(0, "start")
        steps.forEachIndexed { i, step ->
            when {
                step.startsWith("text:") -> rule.onNode(isFocused() and hasSetTextAction()).performTextInput(step.removePrefix("text:"))
                step.startsWith("wait:") -> settle(step.removePrefix("wait:").toLong())
                step.equals("IME", ignoreCase = true) -> rule.onNode(isFocused() and hasSetTextAction()).performImeAction()
                step.equals("HOLD", ignoreCase = true) -> press(KeyEvent.KEYCODE_DPAD_CENTER, holdMs = 1500)
                else -> press(KEYS.getValue(step.uppercase()))
            }
            settle(1500)
            show(i + 1, step)
        }
    }

    /**
     * Sent as the remote sends it, from a D-pad device (a text field then lets the arrows move the focus), to the
     * focused window, a dialog's when one shows, as the device does (see refocus); held down for [holdMs] if given.
     */
    private fun press(code: Int, holdMs: Long = 0) {
        var pressed: View? = null
        listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { action ->
            val window = app.keyWindow()
            onView(isRoot()).perform(object : ViewAction {
                override fun getConstraints() = isRoot()
                override fun getDescription() = "remote key $code"
                override fun perform(ui: UiController, view: View) {
                    val event = KeyEvent(0, 0, action, code, 0, 0, REMOTE.id, 0, 0, InputDevice.SOURCE_DPAD)
                    shadowOf(event).setDevice(REMOTE)
                    // A window that took the focus while the key was down (a held OK's dialog) does not get its
                    // release: Android's input dispatcher sends the release, canceled, to the window that got the press.
                    val from = pressed
                    if (from != null && from !== window) from.dispatchKeyEvent(KeyEvent.changeFlags(event, KeyEvent.FLAG_CANCELED))
                    else ui.injectKeyEvent(event)
                    pressed = window
                }
            })
            if (action == KeyEvent.ACTION_DOWN && holdMs > 0) settle(holdMs)
        }
        app.refocus(code)
    }

    /** Lets the app run for about [ms], as the tests' settle does, with the host's part done as it goes. */
    private fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            rule.settle(100)
            tunnel.run(recorder::start)
            app.grantConsent()
        }
    }

    private fun show(n: Int, step: String) {
        val texts = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            if (node.config.getOrNull(SemanticsProperties.Focused) == true) texts += "<FOCUS>"
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[${it.text}]" }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts += "($it)" }
            node.children.forEach(::walk)
        }
        rule.onAllNodes(androidx.compose.ui.test.isRoot()).fetchSemanticsNodes().forEach(::walk)
        // A toast shows over the screen, outside the app's windows.
        if (ShadowToast.shownToastCount() > toasts) texts += "<TOAST> " + ShadowToast.getTextOfLatestToast()
        toasts = ShadowToast.shownToastCount()
        println("=== step $n: $step\n" + texts.joinToString(" | "))
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            lateinit var bitmap: Bitmap
            app.onActivity { val view = it.window.decorView
                bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) } }
            val file = File("target/start/step-$n.png").apply { parentFile.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    private companion object {
        val REMOTE: InputDevice = InputDevice.Builder().setId(1).setName("remote")
            .setSources(InputDevice.SOURCE_DPAD or InputDevice.SOURCE_KEYBOARD).build()
        val KEYS = mapOf(
            "UP" to KeyEvent.KEYCODE_DPAD_UP, "DOWN" to KeyEvent.KEYCODE_DPAD_DOWN,
            "LEFT" to KeyEvent.KEYCODE_DPAD_LEFT, "RIGHT" to KeyEvent.KEYCODE_DPAD_RIGHT,
            "ENTER" to KeyEvent.KEYCODE_DPAD_CENTER, "BACK" to KeyEvent.KEYCODE_BACK, "MENU" to KeyEvent.KEYCODE_MENU,
        )
    }
}
