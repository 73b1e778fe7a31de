/*
 * Robolectric tests of the film and series screens: the detail texts, resuming, the bar's controls
 * on both engines, pausing when the app is left, the trailer, and the season's episode queue. The
 * playing position comes from the on-screen mm:ss label through position(); at() taps the screen
 * when that label has hidden, and bar() calls at() first so its buttons are fetched while the bar
 * is visible. until, bar and zoom come from the live tests' file.
 */
package com.lanmelia.client.ui.player

import android.view.KeyEvent
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import com.lanmelia.client.appContext
import com.lanmelia.client.data.local.Prefs
import com.lanmelia.client.sees
import com.lanmelia.client.settle
import com.lanmelia.client.texts
import com.lanmelia.client.view
import com.lanmelia.client.ui.home.absent
import com.lanmelia.client.ui.home.click
import com.lanmelia.client.ui.home.openHome
import com.lanmelia.client.ui.home.keys
import com.lanmelia.client.ui.home.rail
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The player's position label, in seconds (null while it shows none). */
internal fun androidx.compose.ui.test.junit4.ComposeTestRule.position(): Int? =
    texts().firstNotNullOfOrNull { Regex("(\\d\\d):(\\d\\d)").matchEntire(it) }?.let { m ->
        m.groupValues[1].toInt() * 60 + m.groupValues[2].toInt()
    }

/**
 * The title as the player's bar shows it; the film list shows it in capitals.
 */
private const val FILM = "A Fuga do Porto"

@RunWith(RobolectricTestRunner::class)
class VodSeriesTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Opens the film's detail from the "Filmes" rail and waits for its play button.
     */
    private fun openFilm() = rule.openHome().also {
        rule.rail("Filmes")
        rule.click("A FUGA DO PORTO")
        rule.sees("Reproduzir")
    }

    @Test
    fun theFilmsDetailShowsTheServersInfoAndASecondPlayResumesWhereTheFirstStopped() {
        openFilm()
        listOf("A Fuga do Porto", "Um estivador descobre um segredo", "2021-03-12", "Ação, Thriller", "Ana Silva, Rui Costa",
            "Marta Lopes").forEach { rule.sees(it) }
        rule.click("Reproduzir")
        // position() is null until the label appears, and counts as 0 meanwhile.
        rule.until("playing") { (rule.position() ?: 0) >= 1 }
        // The film's length is 02:30, or 150 s.
        rule.sees("02:30") // the stand-in's film
        // Four ⏩ clicks (index 2) of 10 s each move about 40 s on.
        repeat(4) { rule.bar("A Fuga do Porto")[2].performClick(); rule.settle(200) } // +10 s
        // Waiting for 41 rather than 40 allows for the seconds already played.
        rule.until("40 s in") { rule.position()!! >= 41 }
        rule.settle(1000)
        rule.bar("A Fuga do Porto").last().performClick() // back
        rule.sees("Reproduzir")
        rule.click("Reproduzir")
        // The second play must start at 41 s or later, and below 50 s, i.e. near where the first
        // one stopped.
        rule.until("resumed") { (rule.position() ?: 0) >= 41 }
        assertTrue(rule.position()!! < 50)
    }

    /** The film's position label; a tap brings the bar back when it has hidden. */
    private fun at(): Int = rule.position() ?: run { rule.onRoot().performTouchInput { click() }; rule.settle(300); rule.position()!! }

    /**
     * at() runs first so the bar is shown before its buttons are read.
     */
    private fun bar() = at().let { rule.bar(FILM) }

    @Test
    fun theBarsPlayPauseSkipSeekAndZoomWorkOnBothEngines() {
        val app = openFilm()
        for (engine in listOf("VLC", "EXO")) {
            // Here only the second engine setting changes per pass; the first stays on EXO.
            Prefs.setPlayers(appContext, "EXO", engine, "VLC")
            rule.click("Reproduzir")
            rule.until("$engine playing") { at() >= 1 }
            bar()[1].performClick() // ⏯
            val paused = at().also { rule.settle(1500) }
            // A paused film's label must not move over 1.5 s.
            assertEquals("$engine paused", paused, at())
            bar()[1].performClick()
            rule.until("$engine playing again", 5_000) { at() > paused }
            val before = at()
            bar()[2].performClick() // +10 s
            rule.until("$engine 10 s on", 4_000) { at() >= before + 10 }
            bar()[0].performClick() // -10 s
            // Up to 3 s above the starting point is allowed for playback during the waits.
            rule.until("$engine 10 s back", 4_000) { at() <= before + 3 }
            // SetProgress 0.6 on the seek bar gives 0.6 × 150 s = 90 s, so the label must read 90
            // to 95.
            rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
                .performSemanticsAction(SemanticsActions.SetProgress) { it(0.6f) }
            rule.until("$engine at 90 s", 4_000) { at() in 90..95 }
            val zoom = app.zoom()
            val zooms = List(4) { bar()[3].performClick(); rule.settle(100); app.zoom() }
            // Four zoom clicks must give four distinct fits, with the fourth equal to the starting
            // one, i.e. a cycle of four.
            assertEquals("$engine: four fits, then the first again", listOf(4, zoom), listOf(zooms.toSet().size, zooms.last()))
            bar().last().performClick() // back
            rule.sees("Reproduzir")
        }
    }

    @Test
    fun leavingTheAppPausesTheFilmAndComingBackGoesOnWhereItWas() {
        val app = openFilm()
        rule.click("Reproduzir")
        rule.until("playing") { at() >= 2 }
        val left = at()
        app.moveToState(Lifecycle.State.CREATED)
        rule.settle(2000)
        app.moveToState(Lifecycle.State.RESUMED)
        // After 2 s in CREATED the label has moved at most 1 s, then playback goes on.
        assertTrue(at() <= left + 1)
        rule.until("going on", 5_000) { at() > left + 1 }
    }

    @Test
    fun theTrailerButtonOpensTheFilmsTrailerAndBackLeavesIt() {
        val app = openFilm()
        rule.click("Trailer")
        rule.settle(1000)
        // The shadow records the HTML last passed to loadDataWithBaseURL, which must embed the
        // trailer's YouTube URL.
        val page: String? = shadowOf(app.view(WebView::class.java)!!).lastLoadDataWithBaseURL.data
        assertTrue(page, page!!.contains("youtube.com/embed/Ab3dE5gH7jK"))
        app.keys(rule, KeyEvent.KEYCODE_BACK)
        rule.sees("Reproduzir")
    }

    @Test
    fun theSeriesDetailListsItsSeasonsAndPlaysAnEpisodeWithTheSeasonQueuedAndOffersTheNextAtTheEnd() {
        rule.openHome()
        rule.rail("Séries")
        rule.click("MARÉS VIVAS")
        rule.sees("Temporada 2")
        rule.sees("Marés Vivas - T1E3 - Tempestade")
        rule.click("Temporada 2")
        rule.sees("Marés Vivas - T2E2 - O Leilão")
        rule.absent("Marés Vivas - T1E1 - A Herança")
        rule.click("Marés Vivas - T2E1 - Regresso")
        rule.sees("Temporada 2 • Episódio 1")
        rule.sees("A seguir: Marés Vivas - Marés Vivas - T2E2 - O Leilão")
        // Needs up to 15 s for the episode to end and the next-episode offer to appear.
        rule.sees("Reproduzir o próximo episódio", 15_000) // the 5 s episode ends on the VLC engine
        rule.click("Reproduzir")
        rule.absent("Reproduzir o próximo episódio")
        // Taps the screen to bring the overlay back when the episode label has hidden.
        if (rule.texts().none { it == "Temporada 2 • Episódio 2" }) rule.onRoot().performTouchInput { click() }
        rule.sees("Temporada 2 • Episódio 2")
        // T2E2 is the season's last episode, so no next-up line remains.
        rule.absent("A seguir:") // the season's last
    }
}
