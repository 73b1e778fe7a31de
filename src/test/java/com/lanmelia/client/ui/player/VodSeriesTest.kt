package com.lanmelia.client.ui.player

import android.view.KeyEvent
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.lanmelia.client.sees
import com.lanmelia.client.settle
import com.lanmelia.client.ui.home.absent
import com.lanmelia.client.ui.home.click
import com.lanmelia.client.ui.home.findWebView
import com.lanmelia.client.ui.home.keys
import com.lanmelia.client.ui.home.rail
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

@RunWith(RobolectricTestRunner::class)
class VodSeriesTest {
    @get:Rule val rule = createEmptyComposeRule()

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
        rule.until("playing") { (rule.position() ?: 0) >= 1 }
        rule.sees("02:30") // the stand-in's film
        repeat(4) { rule.bar("A Fuga do Porto")[2].performClick(); rule.settle(200) } // +10 s
        rule.until("40 s in") { rule.position()!! >= 41 }
        rule.settle(1000)
        rule.bar("A Fuga do Porto").last().performClick() // back
        rule.sees("Reproduzir")
        rule.click("Reproduzir")
        rule.until("resumed") { (rule.position() ?: 0) >= 41 }
        assertTrue(rule.position()!! < 50)
    }

    @Test
    fun theTrailerButtonOpensTheFilmsTrailerAndBackLeavesIt() {
        val app = openFilm()
        rule.click("Trailer")
        rule.settle(1000)
        var page: String? = null
        app.onActivity { page = shadowOf(findWebView(it.window.decorView)!!).lastLoadDataWithBaseURL.data }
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
        rule.sees("Reproduzir o próximo episódio", 15_000) // the 5 s episode ends on the VLC engine
        rule.click("Reproduzir")
        rule.absent("Reproduzir o próximo episódio")
        if (rule.texts().none { it == "Temporada 2 • Episódio 2" }) rule.onRoot().performTouchInput { click() }
        rule.sees("Temporada 2 • Episódio 2")
        rule.absent("A seguir:") // the season's last
    }
}
