package com.lanmelia.client.ui.search

import android.view.KeyEvent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.lanmelia.client.launchApp
import com.lanmelia.client.openRailItem
import com.lanmelia.client.press
import com.lanmelia.client.storedStart
import com.lanmelia.client.waitUntilGone
import com.lanmelia.client.waitForLiveAt
import com.lanmelia.client.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    @get:Rule(order = 0) val rule = createEmptyComposeRule()
    @get:Rule(order = 1) val dump = com.lanmelia.client.dumpOnFailure(rule)

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun findsChannelsFilmsAndSeriesByNameTheFiltersNarrowAndAResultOpensItsScreen() {
        storedStart()
        val app = launchApp()
        rule.openRailItem("Guia TV")
        app.press(KeyEvent.KEYCODE_BACK)
        rule.onNodeWithText("  Pesquisar canais, filmes e séries", substring = true).performClick()
        rule.waitForText("Escreve pelo menos duas letras")

        rule.onNode(hasSetTextAction()).performTextInput("a")
        rule.waitForText("Escreve pelo menos duas letras")
        rule.onNode(hasSetTextAction()).performTextInput("l")
        rule.waitForText("Hospital Central")
        listOf("TV EM DIRETO", "FILMES", "SÉRIES TV", "Canal Informação", "Canal Júnior", "Rios de Portugal")
            .forEach { assert(shown(it)) { it } }
        assert(!shown("Marés Vivas") && !shown("Notícias 24"))

        rule.onNodeWithText("Filmes").performClick()
        rule.waitUntilGone("Canal Júnior")
        assertEquals(listOf(false, false, true), listOf(shown("Canal Júnior"), shown("Hospital Central"), shown("Rios de Portugal")))

        rule.onNodeWithText("Rios de Portugal").performClick()
        rule.waitForText("Uma viagem do Minho ao Guadiana")
        assert(!shown("Escreve pelo menos duas letras") && !shown("Tudo"))

        // Back comes to the same query; a channel opens live among all channels.
        app.press(KeyEvent.KEYCODE_BACK)
        rule.waitForText("Canal Júnior")
        rule.onNodeWithText("Canal Júnior").performClick()
        rule.waitForLiveAt(listOf("Desenhos Animados", "Aprender a Brincar", "O Mundo dos Animais"))
    }
}
