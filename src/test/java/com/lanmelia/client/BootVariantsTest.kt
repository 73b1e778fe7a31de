/*
 * Robolectric tests for boot and login under the panel's other configs: maintenance, an offered
 * update, a forced language, activation-code login with sign-up, login by device identity, and
 * importing a session from the old preference keys. Each class switches the stub panel to its
 * variant in @BeforeClass and back to the plain config in @AfterClass, so the stub is left plain
 * for whatever runs next. assertOpened checks the browser intent that update and sign-up are
 * expected to fire.
 */
package com.lanmelia.client

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lanmelia.client.data.local.Prefs
import com.lanmelia.client.data.xtream.SessionStore
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Each class runs in its own JVM, whose first panel call (at the app's start) gets the class's panel variant.

private fun assertOpened(url: String) {
    // Takes the next activity start that Robolectric recorded for the application, removing it
    // from the record, and compares its action and its data URI with the expected link.
    val intent = shadowOf(appContext as Application).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, intent.action)
    assertEquals(Uri.parse(url), intent.data)
}

@RunWith(RobolectricTestRunner::class)
class BootMaintenanceTest {
    @get:Rule val rule = createEmptyComposeRule()

    companion object {
        // Runs before any test in the class launches the app, so the app's first panel call
        // already gets this variant.
        @JvmStatic @BeforeClass fun variant() = panelVariant("maintenance")
        // Puts the stub back to the plain config, as the server keeps a variant until it is told
        // otherwise.
        @JvmStatic @AfterClass fun plain() = panelVariant("")
    }

    @Test
    fun maintenanceNoticeStaysUntilThePanelLiftsIt() {
        storedStart(session = null)
        launchApp()
        rule.sees("Serviço em manutenção. Volte dentro de alguns minutos.")
        rule.onNodeWithText("Verificar agora").performClick()
        rule.settle(2000)
        rule.sees("Verificar agora")
        panelVariant("")
        rule.onNodeWithText("Verificar agora").performClick()
        rule.sees("ENTRAR")
    }
}

@RunWith(RobolectricTestRunner::class)
class BootUpdateTest {
    @get:Rule val rule = createEmptyComposeRule()

    companion object {
        @JvmStatic @BeforeClass fun variant() = panelVariant("update")
        @JvmStatic @AfterClass fun plain() = panelVariant("")
    }

    @Test
    fun confirmingTheUpdateOpensTheApk() {
        storedStart(session = null)
        launchApp()
        rule.sees("Está disponível a versão 3010. Queres atualizar agora?")
        rule.onNodeWithText("Sim").performClick()
        assertOpened("http://panel.example/apk/update.apk")
        rule.sees("ENTRAR")
    }

    @Test
    fun aSkippedVersionIsNotAskedAgain() {
        storedStart(session = null)
        launchApp().also {
            rule.sees("Atualização disponível")
            rule.onNodeWithText("Não").performClick()
            rule.sees("ENTRAR")
        }.close()
        assertEquals(3010, Prefs.skippedUpdate(appContext))
        launchApp()
        rule.sees("ENTRAR")
        // Gives the dialog a second in which it could appear; checking that it is absent straight
        // away would pass even if it were about to show.
        rule.settle(1000)
        rule.onAllNodesWithText("Atualização disponível").assertCountEquals(0)
    }
}

@RunWith(RobolectricTestRunner::class)
class BootLanguageTest {
    @get:Rule val rule = createEmptyComposeRule()

    companion object {
        @JvmStatic @BeforeClass fun variant() = panelVariant("language")
        @JvmStatic @AfterClass fun plain() = panelVariant("")
    }

    @Test
    fun thePanelLanguageIsApplied() {
        storedStart(session = null)
        val app = launchApp()
        rule.sees("ENTRAR")
        // The panel's language must end up as the activity's first locale.
        app.onActivity { assertEquals("en", it.resources.configuration.locales[0].language) }
    }
}

@RunWith(RobolectricTestRunner::class)
class LoginActivationTest {
    @get:Rule val rule = createEmptyComposeRule()

    companion object {
        @JvmStatic @BeforeClass fun variant() = panelVariant("activation")
        @JvmStatic @AfterClass fun plain() = panelVariant("")
    }

    @Test
    fun anActivationCodeSignsIn() {
        storedStart(session = null)
        Prefs.setSelectedPortal(appContext, 0)
        launchApp()
        rule.sees("Código de ativação")
        // A wrong code first (000000), which must give the error. Clicking the field, which now
        // shows that code, reopens its editor, and typeAndNext replaces the text with the valid
        // code.
        rule.onNodeWithText("Código de ativação").performClick()
        rule.typeAndNext("000000")
        rule.onNodeWithText("ENTRAR").performClick()
        rule.sees("Código de ativação inválido.")
        rule.onNodeWithText("000000").performClick()
        rule.typeAndNext("654321")
        rule.onNodeWithText("ENTRAR").performClick()
        rule.sees(HOME)
        // The activation code's account becomes the stored session.
        assertEquals("user2", SessionStore.load(appContext)?.username)
    }

    @Test
    fun signUpOpensThePanelPage() {
        storedStart(session = null)
        Prefs.setSelectedPortal(appContext, 0)
        launchApp()
        rule.sees("REGISTAR")
        rule.onNodeWithText("REGISTAR").performClick()
        assertOpened("http://panel.example/signup")
    }
}

@RunWith(RobolectricTestRunner::class)
class LoginMacTest {
    @get:Rule val rule = createEmptyComposeRule()

    companion object {
        @JvmStatic @BeforeClass fun variant() = panelVariant("mac")
        @JvmStatic @AfterClass fun plain() = panelVariant("")
    }

    @Test
    fun anActivatedDeviceSignsInThroughTheActivationUrl() {
        // ANDROID_ID is set before launch, so the device identity read at start is this value.
        // Device 0001 is activated and goes straight to home, while 0002 in the next test is
        // unknown.
        Settings.Secure.putString(appContext.contentResolver, Settings.Secure.ANDROID_ID, "stubdevice0001")
        storedStart(session = null)
        launchApp()
        rule.sees(HOME)
        assertEquals(Stub.USER, SessionStore.load(appContext)?.username)
    }

    @Test
    fun anUnknownDeviceWaitsWithItsMacAndNoServerChoice() {
        Settings.Secure.putString(appContext.contentResolver, Settings.Secure.ANDROID_ID, "stubdevice0002")
        storedStart(session = null)
        launchApp()
        rule.sees("Este dispositivo ainda não está ativado.")
        // An unknown device shows its MAC-like id from Prefs and, as the last two checks require,
        // no server label and no server picker.
        rule.sees("MAC: " + Prefs.macLikeId(appContext))
        rule.onAllNodesWithText("Server:", substring = true).assertCountEquals(0)
        rule.onAllNodesWithText("Selecionar servidor").assertCountEquals(0)
    }
}

/** Without App, nothing has started the panel call: the boot does, as the first start after the legacy install. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LegacyMigrationTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun aLegacySessionIsImportedAtStart() {
        // With the plain Application configured, the test assigns Services.appContext itself
        // before the app starts.
        Services.appContext = appContext
        // The old keys go into the default shared preferences file, "<package>_preferences", in
        // private mode (0). commit() writes them at once, before launch. storedStart then clears
        // the new session store, so the legacy keys are the only source of the session that
        // reaches home.
        appContext.getSharedPreferences("${appContext.packageName}_preferences", 0).edit()
            .putString("ORT_PROFILE_USERNAME", Stub.USER).putString("ORT_PROFILE_PASSWORD", Stub.PASS)
            .putString("ORT_PROFILE_SERVER", Stub.PORTAL).commit()
        storedStart(session = null)
        launchApp()
        rule.sees(HOME)
        assertEquals(Stub.USER, SessionStore.load(appContext)?.username)
    }
}
