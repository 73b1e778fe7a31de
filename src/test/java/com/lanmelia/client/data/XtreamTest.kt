/*
 * Exercises the Xtream client against the stub servers: login through LoginViewModel, EPG decoding
 * through EpgViewModel, the stream URL forms and whether the server serves them, a stored account
 * entered at the next start, several accounts in SessionStore, base URL normalisation and base64
 * text decoding. Checks that go over the network wait in real time, with until or the compose
 * rule's waitForText.
 */
package com.lanmelia.client.data

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.lanmelia.client.Services
import com.lanmelia.client.Startup
import com.lanmelia.client.Stub
import com.lanmelia.client.appContext
import com.lanmelia.client.data.local.Prefs
import com.lanmelia.client.data.panel.Portal
import com.lanmelia.client.data.xtream.ContentCache
import com.lanmelia.client.data.xtream.Session
import com.lanmelia.client.data.xtream.SessionStore
import com.lanmelia.client.data.xtream.decodeB64
import com.lanmelia.client.launchApp
import com.lanmelia.client.storedStart
import com.lanmelia.client.ui.epg.EpgViewModel
import com.lanmelia.client.ui.login.LoginViewModel
import com.lanmelia.client.waitForText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XtreamTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val session = Session(Stub.PORTAL, Stub.USER, Stub.PASS)

    /** The login screen's check of [user]/[pass]; the error shown, or null when the server accepted it. */
    private fun login(user: String, pass: String): String? {
        // A fresh view model per call, so no state carries over between logins.
        val vm = LoginViewModel()
        var entered: Session? = null
        // The callback keeps the session handed on success, which the assertion below ties to
        // state.success.
        vm.login(user, pass, { entered = it })
        // Loading clears once the server has answered, whether it accepted or not.
        until { !vm.state.value.loading }
        // Success and a delivered session must go together; one without the other fails here.
        assertEquals(vm.state.value.success, entered != null)
        return vm.state.value.error
    }

    @Test
    fun loginChecksTheAccountAgainstTheServer() {
        // Loads the config first, so there is a Services.config to copy and restore.
        runBlocking { Startup.config() }
        assertNull(login(Stub.USER, Stub.PASS))
        assertEquals("Credenciais inválidas ou conta inativa", login(Stub.USER, "wrong"))
        // The panel names a server that does not answer.
        val cfg = Services.config!!
        // Replacing the portals points the login at a server that does not answer; finally
        // restores the config whatever the assertion does.
        Services.config = cfg.copy(portals = listOf(Portal("Parado", "http://xtream.example:9")))
        try { assertTrue(login(Stub.USER, Stub.PASS)!!.startsWith("Erro de ligação")) } finally { Services.config = cfg }
    }

    @Test
    fun epgListingsDecode() {
        val vm = EpgViewModel(appContext as Application, session)
        vm.ensureEpg(101)
        // The EPG map is keyed by stream id as a Long, so 101L, not 101.
        until { vm.state.value.epg[101L] != null }
        val titles = setOf("Jornal da Manhã", "Economia Hoje", "Grande Entrevista", "Última Hora")
        val now = System.currentTimeMillis()
        val blocks = vm.state.value.epg[101L]!!
        assertEquals(4, blocks.size)
        assertTrue(blocks.all { it.title in titles && it.desc.endsWith(".") })
        // The first block spans the current time, and the second starts exactly when the first
        // stops.
        assertTrue(blocks[0].startMs <= now && now < blocks[0].stopMs && blocks[1].startMs == blocks[0].stopMs)
    }

    @Test
    fun streamUrlsTakeTheXtreamFormsTheServerServes() {
        // The timeshift start is an hour back, formatted as yyyy-MM-dd:HH-mm in the Europe/Lisbon
        // zone.
        val tsStart = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("Europe/Lisbon") }.format(Date(System.currentTimeMillis() - 3_600_000))
        // Live takes its stream type from Prefs; the expected .ts ending shows what that gives by
        // default.
        val urls = listOf(
            session.liveUrl(101, Prefs.streamType(appContext)),
            session.vodUrl(202, "mkv"),
            session.seriesEpisodeUrl("4001", "mp4"),
            session.timeshiftUrl(101, tsStart, 30),
        )
        assertEquals(
            listOf(
                "http://xtream.example/live/user1/pass1/101.ts",
                "http://xtream.example/movie/user1/pass1/202.mkv",
                "http://xtream.example/series/user1/pass1/4001.mp4",
                "http://xtream.example/timeshift/user1/pass1/30/$tsStart/101.ts",
            ),
            urls,
        )
        val http = OkHttpClient()
        for (u in urls) {
            // The Range header asks for bytes 0 to 187, the first 188 bytes, so no whole stream is
            // fetched.
            http.newCall(Request.Builder().url(u).header("Range", "bytes=0-187").build()).execute().use {
                // The URL is the failure message, naming the form that failed.
                assertTrue(u, it.isSuccessful && it.header("Content-Type")!!.startsWith("video/"))
            }
        }
    }

    @Test
    fun storedAccountIsEnteredAtTheNextStart() {
        storedStart()
        // What Startup does when the process starts with a stored account (here the process began before it was stored).
        ContentCache.prefetch(SessionStore.load(appContext)!!)
        launchApp()
        // The long timeout covers the catalogue prefetch the boot waits for before this text can
        // show.
        rule.waitForText("Rios de Portugal", timeoutMs = 120_000)
    }

    @Test
    fun sessionStoreKeepsSeveralAccountsAndOneDefault() {
        val other = Session("http://xtream2.example", "user2", "pass2")
        SessionStore.save(appContext, session)
        SessionStore.save(appContext, other)
        // The latest save becomes the default account.
        assertEquals(other, SessionStore.load(appContext))
        SessionStore.save(appContext, session.copy(password = "new"))
        // Saving the same user again replaces its password and makes it the default once more.
        assertEquals("new", SessionStore.load(appContext)!!.password)
        SessionStore.makeDefault(appContext, "user2")
        assertEquals(other, SessionStore.load(appContext))
        // An unknown user leaves the default unchanged.
        SessionStore.makeDefault(appContext, "nobody")
        assertEquals(other, SessionStore.load(appContext))
        // Logout forgets the default account only.
        SessionStore.clear(appContext)
        assertNull(SessionStore.load(appContext))
        SessionStore.makeDefault(appContext, Stub.USER)
        // The account that was default stays stored with its new password and can be made default
        // again.
        assertEquals(session.copy(password = "new"), SessionStore.load(appContext))
    }

    @Test
    fun baseUrlsAreNormalisedFromWhatUsersAndPanelsWrite() {
        val forms = mapOf(
            "xtream.example" to "http://xtream.example",
            " xtream.example:8080/ " to "http://xtream.example:8080",
            "http://Xtream.example:80/player_api.php" to "http://xtream.example",
            "https://xtream.example:443/" to "https://xtream.example",
            "https://xtream.example:8443/iptv/player_api.php" to "https://xtream.example:8443/iptv",
            "not a server" to null,
            "" to null,
        )
        // Each input maps to its normal form: http added when no scheme is given, host lowercased,
        // ports 80 and 443 and a trailing slash or player_api.php dropped, other ports and paths
        // kept; blank or unparseable text gives null.
        assertEquals(forms, forms.mapValues { Session.normalizeBaseUrl(it.key) })
        // host is the bare host name, with no port, even for a base written without a scheme.
        assertEquals("xtream.example", Session("xtream.example:8080", "u", "p").host)
    }

    @Test
    fun base64TextsDecodeAndOthersStayAsSent() {
        // A base64 text comes back decoded, accents included.
        assertEquals("Notícias às 20h", decodeB64("Tm90w61jaWFzIMOgcyAyMGg="))
        // Null or blank input gives the fallback passed in.
        assertEquals("—", decodeB64(null, "—"))
        assertEquals("—", decodeB64(" ", "—"))
        // Text that is not base64 comes back as sent.
        assertEquals("Jornal da Manhã", decodeB64("Jornal da Manhã"))
    }
}
