/*
 * Launches the app after a stored start with the intro seen but no login, and passes once the
 * login screen's ENTRAR text appears.
 */
package com.lanmelia.client

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun laterStartWithoutLoginGoesThroughBootToLogin() {
        storedStart(session = null)
        launchApp()
        rule.waitForText("ENTRAR")
    }
}
