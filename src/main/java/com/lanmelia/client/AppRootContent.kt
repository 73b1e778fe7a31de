/*
 * Renders the home route for a signed-in session and draws nothing until sessionState holds one.
 * On back it asks for confirmation before exiting, and it clears cached content when a different
 * username signs in. It builds two view models: HomeViewModel supplies the notice shown on the
 * screen, and NewHomeViewModel is rebuilt whenever refreshKeyState changes. An expiry string is
 * fetched at most once per username into MenuOnce.expire. Each home-screen action becomes a route
 * string passed to nav.
 */
package com.lanmelia.client

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.ViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanmelia.client.data.local.Prefs
import com.lanmelia.client.data.xtream.ContentCache
import com.lanmelia.client.data.xtream.Session
import com.lanmelia.client.ui.channels.GridItem
import com.lanmelia.client.ui.home.ContentType
import com.lanmelia.client.ui.home.HomeViewModel
import com.lanmelia.client.ui.home.NewHomeScreen
import com.lanmelia.client.ui.home.NewHomeViewModel
import com.lanmelia.client.ui.home.Notice
import com.lanmelia.client.ui.settings.ConfirmDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Home route content; nothing is shown until a session exists.
@Composable
internal fun AnimatedContentScope.AppRootContent(
    navBackStackEntry: NavBackStackEntry,
    context: Context,
    app: Application,
    nav: NavHostController,
    sessionState: MutableState<Session?>,
    refreshKeyState: MutableState<Int>,
) {
        // Returning here comes before any remember or effect, so none of the state below exists
        // while the session is null.
        val session = sessionState.value ?: return
        // Back on the home screen asks for confirmation before exiting the app.
        var exitConfirm by remember { mutableStateOf(false) }
        BackHandler { exitConfirm = true }
        if (exitConfirm) {
            // The confirm action finishes the task only when context is an Activity; otherwise it
            // just closes the dialog.
            ConfirmDialog(
                stringResource(R.string.exit_title),
                stringResource(R.string.are_you_sure_you_want_to_exit),
                { exitConfirm = false; (context as? Activity)?.finishAndRemoveTask() },
                { exitConfirm = false },
            )
        }
        // When the user logs out and in again as a DIFFERENT account, wipe
        // the previous account's cached library so the new home screen
        // doesn't briefly show its posters. Keyed on username so the same
        // account re-entering doesn't clear.
        LaunchedEffect(session.username) {
            val prevUser = Prefs.getLastUsername(context)
            // A first sign-in, where prevUser is null, skips the refresh but still records the
            // name. For example, stored "a" and session "b" refreshes the cache on IO and then
            // stores "b", while stored "b" does nothing.
            if (prevUser != null && prevUser != session.username) {
                withContext(Dispatchers.IO) { ContentCache.refresh(session) }
            }
            if (prevUser != session.username) Prefs.setLastUsername(context, session.username)
        }
        // viewModel() without a key returns the instance already stored for this back-stack entry,
        // so the factory only runs when no HomeViewModel exists yet.
        val homeVm: HomeViewModel = viewModel(
            factory = Factory(remember<() -> ViewModel>(session, context) {
                { HomeViewModel(session, Prefs.deviceId(context)) }
            })
        )
        val notice: Notice? by homeVm.notice.collectAsStateWithLifecycle()

        // Account expiry, seeded from the per-username cache. Not shown for
        // the neverending sentinel, and skipped when the panel config hides it.
        var expiry by remember { mutableStateOf<String?>(MenuOnce.expire[session.username]) }
        LaunchedEffect(session) {
            // Returning early leaves the cached seed in expiry, but the screen still hides it
            // because of the same check at the NewHomeScreen call.
            if (Services.config?.showExpire != true) return@LaunchedEffect
            // getOrPut treats a null value as absent, so a failed or blank lookup is fetched again
            // the next time the session changes.
            expiry = MenuOnce.expire.getOrPut(session.username) {
                // runCatching turns any login failure into a null expiry instead of an exception.
                val userInfo = runCatching { Services.xtream.login(session).userInfo }.getOrNull()
                userInfo?.expDate?.takeIf { it.isNotBlank() && it != "neverending" }
                    ?.let { exp ->
                        try {
                            // expDate is read as epoch seconds. A non-numeric value such as "abc"
                            // makes toLong throw, and the catch turns that into null.
                            val d = java.time.Instant.ofEpochSecond(exp.toLong()).atZone(java.time.ZoneId.systemDefault()).toLocalDate()
                            // The pattern gives a two-digit day, the full month name in the device
                            // locale, and a four-digit year.
                            val fmt = java.time.format.DateTimeFormatter.ofPattern("dd-MMMM-yyyy", java.util.Locale.getDefault())
                            "Subscription Till: " + d.format(fmt)
                        } catch (e: Exception) { null }
                    }
            }
        }

        // Keyed on refreshKey so a refresh builds a fresh NewHomeViewModel.
        val refreshKey by refreshKeyState
        // If refreshKey is 3, the key is "newhome-3". Each new key yields a separate instance
        // instead of reusing the one already stored.
        val newHomeKey = "newhome-$refreshKey"
        val newHomeVm: NewHomeViewModel = viewModel(
            key = newHomeKey,
            factory = Factory(remember<() -> ViewModel>(app, session) {
                { NewHomeViewModel(app, session) }
            }),
        )

        // When notice is null, the message and announcement are null and both timing values fall
        // back to 0L.
        NewHomeScreen(
            vm = newHomeVm,
            onOpenSection = { mode: ContentType, series: Boolean ->
                nav.navigate("channels/${mode.name}/$series")
            },
            onOpenEpg = { nav.navigate("epg") },
            onOpenCatchup = { nav.navigate("catchupList") },
            onOpenRadio = { nav.navigate("radioList") },
            onOpenReminders = { nav.navigate("reminders") },
            expiry = expiry.takeIf { Services.config?.showExpire == true },
            onSearch = { nav.navigate("search") },
            onOpenVpn = { nav.navigate("vpn") },
            onOpenSettings = { nav.navigate("settings") },
            onAccount = { nav.navigate("account") },
            onOpenVod = { g: GridItem -> openVod(nav, g.id, g.ext, g.title, g.icon) },
            onOpenSeries = { g: GridItem -> openSeries(nav, g.id, g.title, g.icon) },
            onTrailer = { id: String -> nav.navigate("trailer/$id") },
            onOpenRecordings = { nav.navigate("recordings") },
            message = notice?.message,
            announcement = notice?.announcement,
            annDisappearMs = notice?.annDisappearMs ?: 0L,
            annIntervalMs = notice?.annIntervalMs ?: 0L,
        )
}
