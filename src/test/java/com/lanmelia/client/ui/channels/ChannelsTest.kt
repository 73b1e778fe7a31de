/*
 * UI tests of the catch-up and radio channel lists, driven from the home screen through shared
 * helpers that open it, pick a rail item, click, and check texts are seen or absent. Catch-up must
 * list only channels with an archive and keep that filter among favourites, radio only radio
 * stations, and favourites are kept per profile in FavoritesStore, which the last test seeds
 * beforehand and reads back directly.
 */
package com.lanmelia.client.ui.channels

import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import com.lanmelia.client.sees
import com.lanmelia.client.appContext
import com.lanmelia.client.data.local.FavoritesStore
import com.lanmelia.client.settle
import com.lanmelia.client.ui.home.ContentType
import com.lanmelia.client.ui.home.absent
import com.lanmelia.client.ui.home.click
import com.lanmelia.client.ui.home.keys
import com.lanmelia.client.ui.home.openHome
import com.lanmelia.client.ui.home.rail
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date

/** The channel lists of catch-up and radio (ChannelListScreen over ChannelListViewModel). */
@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * A touch long press toggles an item's favourite or removes a profile; the settle lets the
     * change show before the next step.
     */
    private fun longPress(text: String) {
        rule.onNodeWithText(text).performTouchInput { longClick() }
        rule.settle(500)
    }

    @Test
    fun catchupListsOnlyChannelsWithAnArchiveAndOpensCatchup() {
        val app = rule.openHome()
        rule.rail("Catch-up")
        // The counts in the category names take in only the channels listed here.
        rule.sees("NOTÍCIAS (1)")
        rule.sees("DESPORTO (1)")
        rule.absent("INFANTIL")
        rule.absent("RÁDIO")
        rule.sees("NOTÍCIAS 24")
        rule.absent("CANAL INFORMAÇÃO")
        // A favourite toggled here keeps the archive filter.
        longPress("NOTÍCIAS 24")
        rule.click("DESPORTO (1)")
        rule.sees("DESPORTO 1")
        rule.absent("DESPORTO 2")
        rule.click("FAVORITOS")
        rule.sees("NOTÍCIAS 24")
        rule.absent("DESPORTO 1")
        rule.click("NOTÍCIAS 24")
        // Archive days are labelled with weekday, day and month in the default locale; yesterday's
        // label, capitalised, must show.
        val yesterday = SimpleDateFormat("EEEE d MMMM").format(Date(System.currentTimeMillis() - 86_400_000))
        rule.sees(yesterday.replaceFirstChar { it.uppercase() }) // a day of its archive
        // The channel's archive has replaced the list, so its favourites entry is gone.
        rule.absent("FAVORITOS")
        app.keys(rule, KeyEvent.KEYCODE_BACK)
    }

    @Test
    fun radioListsOnlyRadioStationsAndOpensTheRadio() {
        rule.openHome()
        rule.rail("Rádio")
        rule.sees("RÁDIO (2)")
        rule.sees("RÁDIO CLÁSSICA")
        rule.sees("RÁDIO POP")
        rule.absent("NOTÍCIAS")
        rule.absent("DESPORTO")
        rule.click("RÁDIO POP")
        // The radio shows the station's name as written, and the list is gone.
        rule.sees("Rádio Pop")
        rule.absent("RÁDIO CLÁSSICA")
    }

    @Test
    fun favouriteProfilesAreSwitchedAndRemoved() {
        // A second profile, as the profiles panel's "Adicionar perfil" stores it.
        FavoritesStore.addProfile(appContext, "Sala")
        // Default is made current, so the long press below stores the favourite in it.
        FavoritesStore.setCurrentProfile(appContext, "Default")
        rule.openHome()
        rule.rail("Catch-up")
        rule.sees("NOTÍCIAS 24")
        longPress("NOTÍCIAS 24")
        // Favourites selected and clicked again: the profiles panel.
        rule.click("FAVORITOS · DEFAULT")
        rule.sees("NOTÍCIAS 24")
        rule.click("FAVORITOS · DEFAULT")
        rule.sees("Adicionar perfil")
        rule.click("SALA")
        // The other profile has favourites of its own.
        rule.sees("FAVORITOS · SALA")
        rule.absent("NOTÍCIAS 24")
        // With Sala current, the store reports no live favourites.
        assertEquals(emptySet<Long>(), FavoritesStore.ids(appContext, ContentType.LIVE))
        rule.click("FAVORITOS · SALA")
        rule.click("DEFAULT")
        rule.sees("FAVORITOS · DEFAULT")
        rule.sees("NOTÍCIAS 24")
        // A long press on a profile removes it.
        rule.click("FAVORITOS · DEFAULT")
        longPress("SALA")
        rule.absent("SALA")
        // Only Default is left in the store after the removal.
        assertEquals(listOf("Default"), FavoritesStore.profiles(appContext))
    }
}
