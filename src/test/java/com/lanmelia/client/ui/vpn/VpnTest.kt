package com.lanmelia.client.ui.vpn

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.lanmelia.client.MainActivity
import com.lanmelia.client.appContext
import com.lanmelia.client.data.local.Prefs
import com.lanmelia.client.launchApp
import com.lanmelia.client.settle
import com.lanmelia.client.storedStart
import com.lanmelia.client.waitForText
import com.lanmelia.client.ui.player.until
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.ProfileManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import java.util.Locale

/** The tunnel service as Android runs it: a start the app asks for creates it; a bind gets its binder. */
internal class TunnelHost {
    var service: ServiceController<OpenVPNService>? = null

    /** Runs the tunnel's starts; [other] gets each start of another service. */
    fun run(other: (Intent) -> Unit = {}) {
        val app = shadowOf(appContext as Application)
        while (true) {
            val intent = app.nextStartedService ?: return
            if (intent.component?.className != OpenVPNService::class.java.name) { other(intent); continue }
            // Robolectric lists a bind's intent among the started ones too; the app binds with this action (OpenVpnStatus).
            if (intent.action == BIND) continue
            val s = service ?: Robolectric.buildService(OpenVPNService::class.java, intent).create().also { service = it }
            s.withIntent(intent).startCommand(0, 1)
            app.setComponentNameAndServiceForBindService(ComponentName(appContext, OpenVPNService::class.java),
                s.get().onBind(Intent(BIND)))
        }
    }

    private companion object { const val BIND = "de.blinkt.openvpn.START_SERVICE" }
}

/** The system's VPN consent, the one activity the app starts for a result, answered as the user who accepts it. */
internal fun ActivityScenario<MainActivity>.grantConsent(): Boolean {
    var asked = false
    onActivity { a ->
        shadowOf(a).nextStartedActivityForResult?.let {
            asked = true
            shadowOf(a).receiveResult(it.intent, Activity.RESULT_OK, null)
        }
    }
    return asked
}

internal fun ComposeTestRule.until(host: TunnelHost, what: String, ok: () -> Boolean) = until(what) { host.run(); ok() }

internal fun ComposeTestRule.has(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

internal fun ComposeTestRule.openVpn() {
    waitForText("Bem-vindo", timeoutMs = 60_000)
    onNodeWithText("OK").performClick()
    waitForText("  Gravações", timeoutMs = 60_000)
    onNodeWithText("  VPN").performScrollTo().performClick()
    waitForText("LOCALIZAÇÃO")
}

/** The name of the profile the engine was last started with. */
internal fun startedProfile() = (ProfileManager::class.java.getDeclaredMethod("getTemporaryProfile")
    .apply { isAccessible = true }.invoke(null) as de.blinkt.openvpn.VpnProfile).mName

internal fun country(cc: String) = Locale("", cc).displayCountry

@RunWith(RobolectricTestRunner::class)
class VpnTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun listsThePanelsServersConnectsToTheChosenOneShowsTheIpAndDisconnects() {
        storedStart()
        val app = launchApp()
        rule.openVpn()
        val host = TunnelHost()
        rule.waitForText("127.0.0.1")
        rule.waitForText("DESLIGADO")

        // The list: the panel's active servers, each with its country's flag.
        rule.onAllNodesWithText(country("DE")).onFirst().performClick()
        rule.waitForText("Escolher localização")
        rule.waitForText("${country("PT")} - Lisboa")
        rule.waitForText("${country("DE")} - Frankfurt")
        assertTrue(!rule.has("Paris"))
        for (cc in listOf("pt", "de")) assertNotEquals(0, appContext.resources.getIdentifier("flag_$cc", "drawable", appContext.packageName))
        rule.onNodeWithText("${country("PT")} - Lisboa").performClick()
        rule.waitForText("Lisboa")

        // Connecting asks for the system's VPN consent first; the user grants it.
        rule.onNodeWithText("LIGAR").performClick()
        rule.until(host, "consent asked") { app.grantConsent() }
        rule.until(host, "connected") { rule.has("LIGADO") && !rule.has("DESLIGADO") }
        assertEquals("1", Prefs.lastVpnId(appContext))
        assertEquals("Lisboa", startedProfile())
        // UPLOAD counts the tunnel's keepalives.
        rule.until(host, "traffic") { rule.onAllNodesWithText("0 B").fetchSemanticsNodes().size < 2 }
        rule.waitForText("127.0.0.1")

        rule.onNodeWithText("DESLIGAR").performClick()
        rule.until(host, "disconnected") { rule.has("DESLIGADO") }
        rule.waitForText("LIGAR")

        // The auto-connect switch keeps its choice for the next session.
        rule.onNodeWithText("Ligação automática").performClick()
        rule.settle(300)
        assertTrue(Prefs.autoConnectVpn(appContext))
    }
}

@RunWith(RobolectricTestRunner::class)
class VpnAutoConnectTest {
    @get:Rule val rule = createEmptyComposeRule()

    /** A new process after a session that chose Lisboa, turned auto-connect on and was granted the VPN consent. */
    @Test
    fun theNextSessionConnectsToTheLastServerByItself() {
        storedStart()
        Prefs.setAutoConnectVpn(appContext, true)
        Prefs.setLastVpnId(appContext, "1")
        ShadowVpnService.setPrepareResult(null)
        launchApp()
        val host = TunnelHost()
        rule.until(host, "tunnel started") { host.service != null }
        rule.openVpn()
        rule.until(host, "connected") { rule.has("LIGADO") && !rule.has("DESLIGADO") }
        assertEquals("Lisboa", startedProfile())
    }
}
