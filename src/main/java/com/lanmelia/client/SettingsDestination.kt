/*
 * Connects the settings screen to navigation and to two pieces of state owned by the caller: the
 * current session and a refresh counter. Sub-screens open as routes, with player settings carrying
 * the chosen engine. Logout and catalog refresh change that shared state so other screens react.
 */
package com.lanmelia.client

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanmelia.client.data.local.Prefs
import com.lanmelia.client.data.xtream.ContentCache
import com.lanmelia.client.data.xtream.Session
import com.lanmelia.client.data.xtream.SessionStore
import com.lanmelia.client.ui.settings.SettingsScreen

/**
 * Destino Settings (scope AnimatedContentScope.invoke). Navega a las sub-pantallas de
 * ajustes, cierra la sesión y recarga la caché de catálogo.
 */
internal class SettingsDestination(
    private val nav: NavHostController,
    private val context: Context,
    private val sessionState: MutableState<Session?>,
    private val refreshKeyState: MutableState<Int>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
            // May be null, and is passed unchanged to the screen as its current session.
            val session = sessionState.value
            // Logout clears the stored session, prefs and cache, sets the session to null, and
            // opens login with popUpTo(0) inclusive, which empties the back stack. Refresh reloads
            // the cache only when a session exists but always bumps the counter, for example from
            // 3 to 4.
            SettingsScreen(
                current = session,
                onBack = { nav.popBackStack() },
                onOpenSpeedTest = { nav.navigate("speedtest") },
                onOpenPlayerSettings = { engine -> nav.navigate("playersettings/$engine") },
                onOpenOtherSettings = { nav.navigate("othersettings") },
                onLogout = {
                    SessionStore.clear(context); Prefs.clear(context); ContentCache.clear()
                    sessionState.value = null
                    nav.navigate("login") { popUpTo(0) { inclusive = true } }
                },
                onOpenAccount = { nav.navigate("account") },
                onRefreshRequest = {
                    // Recarga la caché de catálogo sin salir de la app.
                    sessionState.value?.let { ContentCache.refresh(it) }
                    refreshKeyState.value = refreshKeyState.value + 1
                },
            )
    }
}
