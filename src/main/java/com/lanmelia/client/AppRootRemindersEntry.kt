/*
 * Shows the program reminders list for the current session's username. Back pops the nav stack,
 * and tapping a reminder opens the live view on that reminder's category, focused on its stream.
 */
package com.lanmelia.client

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanmelia.client.data.remind.ProgramRemind
import com.lanmelia.client.data.xtream.Session
import com.lanmelia.client.ui.reminders.ProgramRemindersScreen

internal class AppRootRemindersEntry(
    private val nav: NavHostController,
    private val sessionState: MutableState<Session?>,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
    ) {
        // Returns with nothing drawn when no session is set.
        val session = sessionState.value ?: return
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        // A streamId that does not parse as a Long opens the live view with focusStreamId 0.
        val onReminderTap: (ProgramRemind) -> Unit =
            remember(nav) {
                { r ->
                    appRootOpenLive(
                        nav = nav,
                        categoryId = r.categoryId,
                        categoryName = r.categoryName,
                        focusStreamId = r.streamId.toLongOrNull() ?: 0L,
                    )
                }
            }
        ProgramRemindersScreen(
            profile = session.username,
            onBack = onBack,
            onWatch = onReminderTap,
        )
    }
}
