/*
 * Robolectric tests of the live-TV screen drive the app through the compose rule and D-pad keys,
 * then read the result back from the on-screen text and from the ExoPlayer or VLC player held by
 * the activity's views. Before each test, deviceCodecs registers shadow H.264 and AAC decoders so
 * ExoPlayer can render the streams. The top-level helpers are internal and shared with the film
 * tests in this package: until polls a condition, bar finds the media bar's buttons by where they
 * sit under a title, and exo, vlc and zoom read the engine's state. Most tests start from
 * openNews, which returns only once stream 101 is playing.
 */
package com.lanmelia.client.ui.player

import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.util.Base64
import android.view.KeyEvent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import com.google.gson.JsonParser
import com.lanmelia.client.MainActivity
import com.lanmelia.client.Stub
import com.lanmelia.client.appContext
import com.lanmelia.client.data.local.FavoritesStore
import com.lanmelia.client.data.local.Prefs
import com.lanmelia.client.sees
import com.lanmelia.client.settle
import com.lanmelia.client.texts
import com.lanmelia.client.view
import com.lanmelia.client.ui.home.ContentType
import com.lanmelia.client.ui.home.absent
import com.lanmelia.client.ui.home.click
import com.lanmelia.client.ui.home.keys
import com.lanmelia.client.ui.home.openHome
import com.lanmelia.client.ui.home.rail
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import java.net.URL
import java.time.Duration
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

/**
 * Robolectric's media framework has no codecs: decoders for the stand-in's H.264 and AAC, as a device has them, so
 * ExoPlayer renders its tracks (before each test: Robolectric clears them).
 */
internal fun deviceCodecs() = listOf(MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC).forEach { mime ->
    val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
        .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) })
    // Only video gets more than a MIME type: both chained calls sit under the if, giving a
    // flexible YUV 4:2:0 colour format and one AVC High profile at level 6.2; audio capabilities
    // carry the MIME type alone.
    if (mime.startsWith("video")) caps.setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
        .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply {
            profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh; level = MediaCodecInfo.CodecProfileLevel.AVCLevel62 }))
    // The same "dec.$mime" name is used for the listed codec and for the decoder registered next,
    // which is how the two refer to each other.
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("dec.$mime").setCapabilities(caps.build()).build())
    // Input and output buffers are 150 000 bytes each; video input is copied straight to output,
    // and each audio input yields 4096 zero bytes (1024 samples × 2 channels × 2 bytes).
    ShadowMediaCodec.addDecoder("dec.$mime", ShadowMediaCodec.CodecConfig(150_000, 150_000) { i, o ->
        if (mime.startsWith("video")) o.put(i) else o.put(ByteArray(4096)) // an AAC frame: 1024 stereo samples
    })
}

/** The ExoPlayer the screen's controller drew into its PlayerView. */
internal fun ActivityScenario<MainActivity>.exo(): Player? = view(PlayerView::class.java)?.player

/** The (stand-in) VLC player the screen's controller attached to its video layout. */
internal fun ActivityScenario<MainActivity>.vlc(): MediaPlayer? = view(VLCVideoLayout::class.java)?.player

/** How the screen's player fits the picture: ExoPlayer's resize mode or VLC's scale. */
internal fun ActivityScenario<MainActivity>.zoom(): Any? = view(PlayerView::class.java)?.resizeMode ?: vlc()?.videoScale

/**
 * Checks ok before the deadline on every pass, so a condition that already holds returns even with
 * a zero timeout; otherwise it lets the app settle 200 ms between tries and fails with "timed out:
 * what" once timeoutMs of wall-clock time has passed.
 */
internal fun ComposeTestRule.until(what: String, timeoutMs: Long = 20_000, ok: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!ok()) { check(System.currentTimeMillis() < end) { "timed out: $what" }; settle(200) }
}

/** The media bar's buttons (⏪ ⏯ ⏩ zoom subs video audio [next|favourite] back): the clickable parts below its [title]. */
internal fun ComposeTestRule.bar(title: String): List<SemanticsNodeInteraction> {
    // The last node with the title text in semantics order is taken as the bar's title; if no node
    // shows the title, last() throws.
    val t = onAllNodesWithText(title).fetchSemanticsNodes().last().boundsInRoot
    // Clickable nodes whose top is at or below the title's bottom edge are sorted left to right,
    // so an index picks a fixed button: 1 is ⏯, 6 is audio, and the last is back. Each node is
    // rewrapped by its id so that a later click reaches that exact node.
    return onAllNodes(hasClickAction()).fetchSemanticsNodes().filter { it.boundsInRoot.top >= t.bottom }
        .sortedBy { it.boundsInRoot.left }.map { n -> onNode(SemanticsMatcher("node ${n.id}") { it.id == n.id }) }
}

/**
 * Each test opens the app, reaches the live screen from the "TV em direto" rail, and checks
 * playback through texts and through the player objects.
 */
@RunWith(RobolectricTestRunner::class)
class LiveTest {
    /**
     * The rule launches no activity of its own; the activity comes from the ActivityScenario that
     * openHome returns.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Runs before every test, so each test's ExoPlayer finds both decoders.
     */
    @Before fun codecs() = deviceCodecs()

    /**
     * The current item's last URI segment, such as "101.ts"; it is null while there is no
     * ExoPlayer or no item, which keeps until waiting.
     */
    private fun ActivityScenario<MainActivity>.stream() = exo()?.currentMediaItem?.localConfiguration?.uri?.lastPathSegment

    /** The catalogue's Notícias: Notícias 24 (101), Canal Informação (102); the live screen plays the first. */
    private fun openNews(): ActivityScenario<MainActivity> = rule.openHome().also { app ->
        rule.rail("TV em direto")
        rule.click("Notícias")
        rule.click("Notícias 24")
        // Waits for both the stream name and isPlaying, so every test begins with channel 101
        // actually playing and not only loaded.
        rule.until("101 playing") { app.stream() == "101.ts" && app.exo()!!.isPlaying }
    }

    @Test
    fun aChannelFromTheCatalogueOpensAndPlaysOnTheChosenEngine() {
        val app = openNews()
        val p = app.exo()!!
        val at = p.currentPosition
        rule.settle(1500)
        // The position must grow over 1.5 s of settling, which shows that frames advance and not
        // merely that isPlaying is set.
        assertTrue(p.isPlaying && p.currentPosition > at)
        rule.absent("Não foi possível reproduzir")
    }

    @Test
    fun upAndDownZapWrappingAndTheArrowsSwitchCategory() {
        val app = openNews()
        // DOWN moves from 101 to the next channel in the category, 102.
        app.keys(rule, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN)
        rule.until("102") { app.stream() == "102.ts" }
        app.keys(rule, KeyEvent.KEYCODE_DPAD_DOWN) // past the last: the first
        rule.until("101") { app.stream() == "101.ts" }
        app.keys(rule, KeyEvent.KEYCODE_DPAD_UP) // before the first: the last
        rule.until("102 again") { app.stream() == "102.ts" }
        // The category's right arrow: the clickable part right of its name, in the same row.
        val name = rule.onNodeWithText("Notícias").fetchSemanticsNode().boundsInRoot
        // Takes the clickable nodes whose vertical centre lies within the name's row and whose
        // left edge is at or past the name's right edge, then the nearest of them; minBy throws if
        // there is none.
        val arrow = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes().map { it.boundsInRoot }
            .filter { it.center.y in name.top..name.bottom && it.left >= name.right }.minBy { it.left }
        // The arrow is known only by its bounds, so it is clicked by coordinates on the root.
        rule.onRoot().performTouchInput { click(arrow.center) }
        // The new category's channels replace the old list ("Rádio Clássica" appears, "Canal
        // Informação" goes), while the stream stays on 102.
        rule.sees("Rádio Clássica")
        rule.absent("Canal Informação")
        assertEquals("102.ts", app.stream()) // the channel keeps playing
    }

    @Test
    fun theEpgStripAndNowLineShowTheServersProgrammes() {
        openNews()
        // Reads the short EPG for stream 101 straight from the Stub portal with the test user's
        // credentials and Base64-decodes each listing's title, so the expected texts follow the
        // server's data rather than fixed strings.
        val epg = JsonParser.parseString(URL("${Stub.PORTAL}/player_api.php?username=${Stub.USER}&password=${Stub.PASS}" +
            "&action=get_short_epg&stream_id=101").readText()).asJsonObject["epg_listings"].asJsonArray
            .map { String(Base64.decode(it.asJsonObject["title"].asString, Base64.DEFAULT)) }
        // epg[0] must show both on the "Agora:" line and in the strip, and epg[1] as the next
        // cell.
        rule.sees("Agora: ${epg[0]}")
        rule.sees("  ${epg[0]}") // the strip's "now" cell: time and title
        rule.sees(epg[1])
    }

    @Test
    fun okGoesFullscreenAndShowsTheOverlayAndBackWalksBackOut() {
        val app = openNews()
        // The first OK goes full screen: the channel list and the "Agora:" line disappear.
        app.keys(rule, KeyEvent.KEYCODE_DPAD_CENTER)
        rule.absent("Canal Informação")
        rule.absent("Agora:")
        // A second OK shows the overlay with its LIVE badge.
        app.keys(rule, KeyEvent.KEYCODE_DPAD_CENTER)
        rule.sees("LIVE")
        // Back steps out one level at a time: first the overlay, then full screen, then the live
        // screen itself.
        app.keys(rule, KeyEvent.KEYCODE_BACK)
        rule.absent("LIVE")
        rule.absent("Agora:")
        app.keys(rule, KeyEvent.KEYCODE_BACK)
        rule.sees("Agora:")
        app.keys(rule, KeyEvent.KEYCODE_BACK)
        rule.sees("TV EM DIRETO")
        // Once the live screen is left, no PlayerView with a player remains in the activity's
        // views.
        assertTrue(app.exo() == null)
    }

    /** The audio language the screen's player plays: ExoPlayer's selected track, or VLC's track name. */
    private fun ActivityScenario<MainActivity>.audio(): String? = exo()?.currentTracks?.groups
        ?.firstOrNull { it.type == C.TRACK_TYPE_AUDIO && it.isSelected }?.mediaTrackGroup?.getFormat(0)?.language
        ?: vlc()?.let { v -> v.audioTracks?.firstOrNull { it.id == v.audioTrack }?.name }

    @Test
    fun theAudioPickerSwitchesTheStreamsTrackAndTheSubtitlePickerOffersOffOnBothEngines() {
        val app = rule.openHome()
        rule.rail("TV em direto")
        rule.click("Notícias")
        for (engine in listOf("EXO", "VLC")) {
            // Only the first of the three engine settings changes between passes, and the channel
            // is reopened on each pass so that setting applies.
            Prefs.setPlayers(appContext, engine, "VLC", "VLC")
            rule.click("Notícias 24")
            // A non-null audio() means the chosen engine has a selected audio track, i.e. it is
            // playing.
            rule.until("$engine playing") { app.audio() != null }
            val playing = app.audio()!!
            // Two OKs: full screen, then the overlay with its bar.
            app.keys(rule, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER)
            // Index 6 in the bar's left-to-right order ⏪ ⏯ ⏩ zoom subs video audio.
            rule.bar("Notícias 24")[6].performClick() // audio
            rule.sees("Faixa de áudio")
            // The picker's rows are the texts between the last "Faixa de áudio" heading and the
            // last "Fechar".
            val tracks = rule.texts().let { it.subList(it.lastIndexOf("Faixa de áudio") + 1, it.lastIndexOf("Fechar")) }
            assertEquals("$engine: $tracks", 2, tracks.size) // the stream's Portuguese and English
            val other = tracks.first { !it.equals(playing, ignoreCase = true) } // ExoPlayer names the language, VLC the track
            rule.click(other)
            // Waits until the engine reports the other track as the one playing.
            rule.until("$engine playing $other") { app.audio().equals(other, ignoreCase = true) }
            // Index 4 is the subtitle button; picking "Nenhuma" must close its picker.
            rule.bar("Notícias 24")[4].performClick() // subtitles
            rule.click("Nenhuma")
            rule.absent("Nenhuma")
            // Three backs (overlay, full screen, live screen) return to the category view, ready
            // for the next engine's pass.
            app.keys(rule, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK)
            rule.sees("TV EM DIRETO")
        }
    }

    @Test
    fun aChannelOffAirRetriesWithBackOffThenShowsItsErrorAndOkRetriesByHand() {
        val app = rule.openHome()
        rule.rail("TV em direto")
        rule.click("Infantil")
        rule.click("Canal Sem Sinal") // the stand-in answers 503
        // ExoPlayer's own load retries and the controller's six, 1 s to 8 s apart, wait on the clock: move it faster.
        fun shows(text: String) = rule.texts().any { it.startsWith(text) }
            .also { if (!it) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) }
        // The 60 s limits leave room for every retry to run before the messages appear.
        rule.until("reconnecting", 60_000) { shows("A voltar a ligar…") }
        rule.until("given up", 60_000) { shows("Não foi possível reproduzir") }
        // Once the retries are given up, the reconnect message is gone and the error shows with
        // its OK hint.
        rule.absent("A voltar a ligar…")
        rule.sees("Prime OK para tentar novamente")
        // OK starts a new attempt by hand: the error clears and reconnecting begins again.
        app.keys(rule, KeyEvent.KEYCODE_DPAD_CENTER)
        rule.absent("Não foi possível reproduzir")
        rule.until("reconnecting again", 60_000) { shows("A voltar a ligar…") }
    }

    @Test
    fun leavingTheAppStopsTheChannelAndComingBackPlaysItAfresh() {
        val app = openNews()
        // CREATED stops the activity; the live player drops to STATE_IDLE instead of pausing.
        app.moveToState(Lifecycle.State.CREATED)
        rule.settle(500)
        assertEquals(Player.STATE_IDLE, app.exo()!!.playbackState)
        app.moveToState(Lifecycle.State.RESUMED)
        // Resuming prepares the channel again until it plays.
        rule.until("playing again") { app.exo()!!.isPlaying }
    }

    @Test
    fun theOverlaysFavouriteButtonTogglesTheChannel() {
        val app = openNews()
        app.keys(rule, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER)
        // The second-to-last bar button is the favourite slot on a live channel. The bar is
        // fetched again before each click because the toggle may change its nodes.
        rule.bar("Notícias 24").let { it[it.size - 2] }.performClick()
        rule.settle(300)
        // 101 is Notícias 24's stream id, stored as a Long under the live type; the second click
        // must empty the set.
        assertEquals(setOf(101L), FavoritesStore.ids(appContext, ContentType.LIVE))
        rule.bar("Notícias 24").let { it[it.size - 2] }.performClick()
        rule.settle(300)
        assertEquals(emptySet<Long>(), FavoritesStore.ids(appContext, ContentType.LIVE))
    }
}
