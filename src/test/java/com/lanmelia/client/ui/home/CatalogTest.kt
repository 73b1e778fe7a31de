/*
 * Robolectric tests of the film catalogue and of the recents and favourites lists, using openHome,
 * rail, click and absent from HomeTest.kt. Each test starts at home with the panel message already
 * read, opens a section through the rail and checks category rows with counts, category filtering,
 * search across the whole section, recents after playback, favourite toggling by long press and
 * the adult PIN prompt.
 */
package com.lanmelia.client.ui.home

import android.view.KeyEvent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.lanmelia.client.sees
import com.lanmelia.client.appContext
import com.lanmelia.client.data.local.FavoritesStore
import com.lanmelia.client.settle
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The catalogue (route channels/{type}/{fav}): NewCatalogScreen over ChannelListViewModel. */
@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun openFilms() {
        rule.openHome()
        rule.rail("Filmes")
        rule.sees("ADICIONADOS RECENTEMENTE")
    }

    /** A category row with its name and count. */
    private fun row(name: String, count: Int) = rule.onNode(hasText(name) and hasText(" $count")).assertExists()

    @Test
    fun listsTheCategoriesWithCountsAndTheSpecialOnes() {
        openFilms()
        rule.sees("Comédia")
        row("Favoritos", 0)
        // 6 is the sum of the four real categories' counts below: 2 + 2 + 1 + 1.
        row("Adicionados recentemente", 6)
        row("Continuar a ver", 0)
        row("Ação", 2)
        row("Comédia", 2)
        row("Documentários", 1)
        row("Adultos", 1)
        // Films start on the recently added ones, newest first.
        rule.sees("RIOS DE PORTUGAL")
        rule.sees("NOITE RESERVADA")
    }

    @Test
    fun filtersByCategory() {
        openFilms()
        rule.click("Comédia")
        rule.sees("CASAMENTO EM SINTRA")
        rule.sees("O VIZINHO DO LADO")
        // Films from other categories must leave the grid once Comédia is chosen.
        rule.absent("RIOS DE PORTUGAL")
        rule.absent("A FUGA DO PORTO")
    }

    @Test
    fun searchesTheWholeSection() {
        openFilms()
        rule.click("Ação")
        rule.sees("A FUGA DO PORTO")
        // The search box's label starts with two spaces, like the rail labels.
        rule.click("  Pesquisar canais, filmes e séries")
        rule.onNode(hasSetTextAction()).performTextInput("vizinho")
        rule.sees("O VIZINHO DO LADO")
        // The search finds a Comédia film even though Ação is selected, and drops Ação's own film,
        // so it covers the whole section rather than the open category.
        rule.absent("A FUGA DO PORTO")
    }

    @Test
    fun opensLiveChannelsFilmsAndSeriesAndListsThemAsRecent() {
        val app = rule.openHome()
        rule.rail("Filmes")
        rule.click("A FUGA DO PORTO")
        rule.sees("Reproduzir")
        app.keys(rule, KeyEvent.KEYCODE_BACK)
        // After the film's page was opened, "Continuar a ver" holds only that film.
        rule.click("Continuar a ver")
        rule.sees("A FUGA DO PORTO")
        rule.absent("RIOS DE PORTUGAL")
        app.keys(rule, KeyEvent.KEYCODE_BACK)
        rule.rail("Séries")
        rule.click("HOSPITAL CENTRAL")
        rule.sees("Temporada 1")
        // Two Backs: one from the series page and one from the series catalogue.
        app.keys(rule, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK)
        rule.rail("TV em direto")
        rule.click("Desporto 2")
        // Time for the live player to replace the channel list, whose header must then be gone.
        rule.settle(2000)
        rule.absent("TV EM DIRETO")
        rule.sees("Desporto 2")
        app.keys(rule, KeyEvent.KEYCODE_BACK)
        rule.click("Vistos recentemente")
        rule.sees("Desporto 2")
        // Only the channel actually opened is in the recently viewed list, not its neighbour.
        rule.absent("Desporto 1")
    }

    @Test
    fun longPressTogglesAFavourite() {
        openFilms()
        rule.onNodeWithText("O VIZINHO DO LADO").performTouchInput { longClick() }
        rule.settle(500)
        // One long press stores exactly one VOD id in the favourites.
        assertEquals(setOf(204L), FavoritesStore.ids(appContext, ContentType.VOD))
        rule.click("Favoritos")
        rule.sees("O VIZINHO DO LADO")
        rule.absent("RIOS DE PORTUGAL")
        // A second long press removes the favourite; the Favoritos list drops it at once and the
        // stored set is empty.
        rule.onNodeWithText("O VIZINHO DO LADO").performTouchInput { longClick() }
        rule.settle(500)
        rule.absent("O VIZINHO DO LADO")
        assertEquals(emptySet<Long>(), FavoritesStore.ids(appContext, ContentType.VOD))
    }

    @Test
    fun anAdultCategoryAsksForThePin() {
        openFilms()
        rule.click("Comédia")
        rule.sees("CASAMENTO EM SINTRA")
        rule.click("Adultos")
        rule.sees("Controlo parental")
        val pin = rule.onNode(hasSetTextAction())
        // "1234" is refused and "0000" accepted here, where no test stores another PIN.
        pin.performTextInput("1234")
        rule.click("OK")
        rule.sees("PIN incorreto.")
        rule.absent("NOITE RESERVADA")
        pin.performTextReplacement("0000")
        rule.click("OK")
        rule.sees("NOITE RESERVADA")
        rule.absent("Controlo parental")
        // The accepted PIN replaces Comédia's films with the adult category's films and closes the
        // dialog.
        rule.absent("CASAMENTO EM SINTRA")
    }
}
