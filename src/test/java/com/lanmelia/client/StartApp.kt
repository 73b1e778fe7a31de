package com.lanmelia.client

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso.onView
import androidx.test.espresso.action.ViewActions.pressKey
import androidx.test.espresso.matcher.ViewMatchers.isRoot
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The app's start here: launches MainActivity under Robolectric and drives it with the steps in the system property
 * app.keys (UP DOWN LEFT RIGHT ENTER BACK MENU, text:WORDS, IME for the keyboard's action, wait:MS), printing the text on screen after each step and,
 * in NATIVE graphics mode, writing target/start/step-N.png. Run by start.sh, not by the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        val steps = System.getProperty("app.keys").orEmpty().split(" ").filter { it.isNotBlank() }
        // A remote, not a touch screen: focus shows and clickable items take it.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        settle(4000)
        show(0, "start")
        steps.forEachIndexed { i, step ->
            when {
                step.startsWith("text:") -> rule.onNode(isFocused()).performTextInput(step.removePrefix("text:"))
                step.startsWith("wait:") -> settle(step.removePrefix("wait:").toLong())
                step.equals("IME", ignoreCase = true) -> rule.onNode(isFocused()).performImeAction()
                else -> press(KEYS.getValue(step.uppercase()))
            }
            settle(1500)
            show(i + 1, step)
        }
    }

    /** Sent to the focused window, a dialog's when one shows, as the device does. */
    private fun press(code: Int) {
        onView(isRoot()).perform(pressKey(code))
    }

    /** Lets the app's network and timers run for about [ms] while the main looper keeps turning. */
    private fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100)
            rule.mainClock.advanceTimeBy(100)
            rule.waitForIdle()
        }
    }

    private fun show(n: Int, step: String) {
        val texts = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[${it.text}]" }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts += "($it)" }
            node.children.forEach(::walk)
        }
        rule.onAllNodes(androidx.compose.ui.test.isRoot()).fetchSemanticsNodes().forEach(::walk)
        println("=== step $n: $step\n" + texts.joinToString(" | "))
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            val view = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            rule.runOnUiThread { view.draw(Canvas(bitmap)) }
            val file = File("target/start/step-$n.png").apply { parentFile.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    private companion object {
        val KEYS = mapOf(
            "UP" to KeyEvent.KEYCODE_DPAD_UP, "DOWN" to KeyEvent.KEYCODE_DPAD_DOWN,
            "LEFT" to KeyEvent.KEYCODE_DPAD_LEFT, "RIGHT" to KeyEvent.KEYCODE_DPAD_RIGHT,
            "ENTER" to KeyEvent.KEYCODE_DPAD_CENTER, "BACK" to KeyEvent.KEYCODE_BACK, "MENU" to KeyEvent.KEYCODE_MENU,
        )
    }
}
