package com.lanmelia.client.ui.channels

import android.view.KeyEvent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.lanmelia.client.appContext
import com.lanmelia.client.data.local.FavoritesStore
import com.lanmelia.client.settle
import com.lanmelia.client.ui.home.ContentType
import com.lanmelia.client.ui.home.absent
import com.lanmelia.client.ui.home.click
import com.lanmelia.client.ui.home.keys
import com.lanmelia.client.ui.home.openHome
import com.lanmelia.client.ui.home.rail
import com.lanmelia.client.ui.home.see
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The channel lists of catch-up and radio (ChannelListScreen over ChannelListViewModel). */
@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun longPress(text: String) {
        rule.onNodeWithText(text).performTouchInput { longClick() }
        rule.settle(500)
    }

    @Test
    fun catchupListsOnlyChannelsWithAnArchiveAndOpensCatchup() {
        val app = rule.openHome()
        rule.rail("Catch-up")
        rule.see("NOTÍCIAS (1)")
        rule.see("DESPORTO (1)")
        rule.absent("INFANTIL")
        rule.absent("RÁDIO")
        rule.see("NOTÍCIAS 24")
        rule.absent("CANAL INFORMAÇÃO")
        // A favourite toggled here keeps the archive filter.
        longPress("NOTÍCIAS 24")
        rule.click("DESPORTO (1)")
        rule.see("DESPORTO 1")
        rule.absent("DESPORTO 2")
        rule.click("FAVORITOS")
        rule.see("NOTÍCIAS 24")
        rule.absent("DESPORTO 1")
        rule.click("NOTÍCIAS 24")
        rule.see("Sem programas no arquivo")
        app.keys(rule, KeyEvent.KEYCODE_BACK)
    }

    @Test
    fun radioListsOnlyRadioStationsAndOpensTheRadio() {
        rule.openHome()
        rule.rail("Rádio")
        rule.see("RÁDIO (2)")
        rule.see("RÁDIO CLÁSSICA")
        rule.see("RÁDIO POP")
        rule.absent("NOTÍCIAS")
        rule.absent("DESPORTO")
        rule.click("RÁDIO POP")
        rule.see("Rádio Pop")
        rule.absent("RÁDIO CLÁSSICA")
    }

    @Test
    fun favouriteProfilesAreAddedSwitchedAndRemoved() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        val t0 = System.currentTimeMillis()
        Thread { repeat(30) { Thread.sleep(5000); println("=== T+" + (System.currentTimeMillis() - t0) + " vod=" + com.lanmelia.client.data.xtream.ContentCache.vodReady + " ser=" + com.lanmelia.client.data.xtream.ContentCache.seriesReady + " pf=" + com.lanmelia.client.data.xtream.ContentCache.prefetchStarted + " uptime=" + android.os.SystemClock.uptimeMillis()) } }.apply { isDaemon = true }.start()
        rule.openHome()
        rule.rail("Catch-up")
        rule.see("NOTÍCIAS 24")
        longPress("NOTÍCIAS 24")
        // Favourites selected and clicked again: the profiles panel.
        rule.click("FAVORITOS")
        rule.see("NOTÍCIAS 24")
        rule.click("FAVORITOS")
        rule.see("Adicionar perfil")
        val main = Thread.currentThread()
        Thread {
            repeat(3) {
                Thread.sleep(15_000)
                println("=== STACK\n" + main.stackTrace.filter { !it.className.startsWith("java.lang.invoke") }.take(70).joinToString("\n"))
            }
        }.apply { isDaemon = true }.start()
        rule.click("Adicionar perfil")
        rule.onNode(hasSetTextAction()).performTextInput("Sala")
        rule.click("Guardar")
        rule.see("FAVORITOS · SALA")
        assertEquals(listOf("Default", "Sala"), FavoritesStore.profiles(appContext))
        // The new profile has favourites of its own.
        rule.absent("NOTÍCIAS 24")
        rule.click("FAVORITOS · SALA")
        rule.click("DEFAULT")
        rule.see("FAVORITOS · DEFAULT")
        rule.see("NOTÍCIAS 24")
        assertEquals(setOf(101L), FavoritesStore.ids(appContext, ContentType.LIVE))
        rule.click("FAVORITOS · DEFAULT")
        longPress("SALA")
        rule.absent("SALA")
        assertEquals(listOf("Default"), FavoritesStore.profiles(appContext))
    }
}
