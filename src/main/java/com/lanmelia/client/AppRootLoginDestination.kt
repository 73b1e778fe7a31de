/*
 * Renders the login destination. It runs the startup effect once, then shows LoginScreen. On a
 * successful login it stores the session, publishes it to the shared state, applies it, and
 * replaces the login screen with the menu.
 */
package com.lanmelia.client

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanmelia.client.data.xtream.Session
import com.lanmelia.client.data.xtream.SessionStore
import com.lanmelia.client.ui.login.LoginScreen

internal class AppRootLoginDestination(
    private val context: Context,
    private val nav: NavHostController,
    private val sessionState: MutableState<Session?>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Keyed on Unit, so it runs once each time this destination enters composition, not on
        // every recomposition.
        LaunchedEffect(Unit) {
            startupEffect(context)
        }
            // Keyed on context and nav; sessionState is a constructor field and stays the same for
            // this instance.
            val onLogin: (Session) -> Unit =
                remember(context, nav) {
                    { s ->
                        SessionStore.save(context, s)
                        sessionState.value = s // session'ı SONRA yaz
                        applySession(s, context)
                        // popUpTo with inclusive removes "login" from the back stack, so pressing
                        // back from the menu does not return to login.
                        nav.navigate("menu") {
                            popUpTo("login") { inclusive = true }
                        }
                    }
                }
            LoginScreen(onLogin)
    }
}
