package com.lanmelia.client.ui.home

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.lanmelia.client.sees
import com.lanmelia.client.appContext
import com.lanmelia.client.data.local.Prefs
import com.lanmelia.client.data.xtream.Session
import com.lanmelia.client.launchApp
import com.lanmelia.client.settle
import com.lanmelia.client.storedStart
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The panel's second portal turns Series, Catch-up and Radio off (its flags are read once per app process). */
@RunWith(RobolectricTestRunner::class)
class HomePortalTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun flagsThatAreOffHideTheirRailEntries() {
        Prefs.setSelectedPortal(appContext, 1)
        storedStart(Session("http://xtream2.example", "user2", "pass2"))
        launchApp()
        rule.sees("Últimos filmes", 90_000)
        listOf("TV em direto", "Filmes", "Guia TV", "Favoritos", "Definições").forEach {
            rule.onNodeWithText("  $it", useUnmergedTree = true).assertExists()
        }
        listOf("  Séries", "  Catch-up", "  Rádio").forEach { rule.absent(it) }
        // user2 has no expiry date, so no label either.
        rule.settle(2000)
        rule.absent("Subscription Till")
    }
}
