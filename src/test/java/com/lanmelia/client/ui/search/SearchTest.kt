/*
 * Drives the search screen under Robolectric through the Compose test rule. It opens search from
 * the home and types a query one letter at a time, checking the hint below two letters and the
 * matching results from two letters on. It then narrows the results with the category filters,
 * opens a film and comes back to the same query, and finally opens a channel from the live-TV
 * filter.
 */
package com.lanmelia.client.ui.search

import android.view.KeyEvent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.lanmelia.client.press
import com.lanmelia.client.ui.home.openHome
import com.lanmelia.client.ui.common.gone
import com.lanmelia.client.waitForLiveAt
import com.lanmelia.client.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    /**
     * Order 0 makes the compose rule the outer one, so the failure dump at order 1 runs inside it
     * while its nodes can still be read.
     */
    @get:Rule(order = 0) val rule = createEmptyComposeRule()
    @get:Rule(order = 1) val dump = com.lanmelia.client.dumpOnFailure(rule)

    /**
     * Unlike onNodeWithText, this does not fail when nothing matches, so it can test for absence
     * as well as presence; the text must match whole and case-sensitively.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun findsChannelsFilmsAndSeriesByNameTheFiltersNarrowAndAResultOpensItsScreen() {
        val app = rule.openHome()
        rule.onNodeWithText("  Pesquisar canais, filmes e séries").performClick()
        rule.waitForText("Escreve pelo menos duas letras")

        // A single letter is not yet a search, so the two-letter hint must stay.
        rule.onNode(hasSetTextAction()).performTextInput("a")
        rule.waitForText("Escreve pelo menos duas letras")
        // performTextInput inserts at the cursor, so the query becomes "al". It matches Canal
        // Júnior, Canal Informação and Rios de Portugal, but not Notícias 24.
        rule.onNode(hasSetTextAction()).performTextInput("l")
        rule.waitForText("Canal Júnior")
        listOf("TV EM DIRETO", "FILMES", "Canal Informação", "Rios de Portugal").forEach { assert(shown(it)) { it } }
        assert(!shown("Notícias 24"))

        // The series section lies below the screen's fold: its filter shows it alone.
        rule.onNodeWithText("Séries TV").performClick()
        rule.gone("Canal Júnior")
        // Marés Vivas is a series without "al" in its name, so it stays hidden, while the film
        // Rios de Portugal is filtered out.
        assertEquals(listOf(true, false, false), listOf(shown("Hospital Central"), shown("Marés Vivas"), shown("Rios de Portugal")))

        rule.onNodeWithText("Filmes").performClick()
        rule.gone("Hospital Central")
        assertEquals(listOf(false, true), listOf(shown("Canal Júnior"), shown("Rios de Portugal")))

        rule.onNodeWithText("Rios de Portugal").performClick()
        rule.waitForText("Uma viagem do Minho ao Guadiana")
        // The hint and the "Tudo" filter are gone, which shows that the search screen itself was
        // left.
        assert(!shown("Escreve pelo menos duas letras") && !shown("Tudo"))

        // Back comes to the same query; a channel opens live among all channels.
        app.press(KeyEvent.KEYCODE_BACK)
        rule.waitForText("Rios de Portugal")
        // This is the filter chip, not the "TV EM DIRETO" heading, and the exact case-sensitive
        // match tells them apart.
        rule.onNodeWithText("TV em direto").performClick()
        rule.waitForText("Canal Júnior")
        rule.onNodeWithText("Canal Júnior").performClick()
        rule.waitForLiveAt(listOf("Desenhos Animados", "Aprender a Brincar", "O Mundo dos Animais"))
    }
}
