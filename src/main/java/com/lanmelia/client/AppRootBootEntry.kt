/*
 * Hosts the boot destination: it builds a BootViewModel from the stored session's username and
 * shows BootScreen with a continue callback. On continue it applies a non-blank panel language,
 * then either routes at once to menu or login, or first shows an update confirmation dialog. The
 * dialog flag and the deferred routing lambda live in remembered state, so routing runs either
 * immediately or only after the dialog's confirm or dismiss handler fires.
 */
package com.lanmelia.client

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanmelia.client.data.xtream.Session
import com.lanmelia.client.data.xtream.SessionStore
import com.lanmelia.client.ui.boot.BootScreen
import com.lanmelia.client.ui.boot.BootViewModel
import com.lanmelia.client.ui.settings.ConfirmDialog

/**
 * The callbacks below capture these values; sessionState is written only when a stored session is
 * restored.
 */
internal class AppRootBootEntry(
    private val context: Context,
    private val nav: NavHostController,
    private val sessionState: MutableState<Session?>,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
    ) {
        // The stored session's username seeds the boot view model.
        val cachedSession = SessionStore.load(context)
        // With no stored session the username is empty, and the view model is still created with
        // it.
        val username = cachedSession?.username ?: ""
        val createVm = remember(username) {
            { BootViewModel(username) }
        }
        // viewModel() uses the factory only when no BootViewModel exists yet for this owner, so
        // recompositions reuse the same instance.
        val vm: BootViewModel = viewModel(factory = Factory(createVm))

        // Update-confirmation state local to this entry. When the
        // user dismisses, the skipped version is recorded and session
        // routing continues.
        var showUpdateDialog by remember { mutableStateOf(false) }
        // Holds the routing step while the dialog is shown; both dialog handlers invoke it and
        // then null it, so routing runs once.
        var pendingContinue: (() -> Unit)? by remember { mutableStateOf<(() -> Unit)?>(null) }

        if (showUpdateDialog) {
            val title = stringResource(R.string.update_available)
            val body = stringResource(
                R.string.update_question,
                com.lanmelia.client.Services.config?.versionCode.toString(),
            )
            val onConfirm: () -> Unit = remember(context, scope) {
                {
                    // Confirm: open the APK URL, then dismiss the
                    // dialog and continue session routing.
                    runCatching {
                        val url = com.lanmelia.client.Services.config?.apkUrl
                        val intent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(url),
                        )
                        // Because of runCatching, a missing URL or a failed activity start does
                        // not stop the dialog from closing or routing from continuing.
                        context.startActivity(intent)
                    }
                    showUpdateDialog = false
                    pendingContinue?.invoke()
                    pendingContinue = null
                }
            }
            val onDismiss: () -> Unit = remember(context) {
                {
                    val v = com.lanmelia.client.Services.config?.versionCode
                    // Recording the dismissed versionCode suppresses the prompt for that exact
                    // version only; for example, skipping 42 still prompts again when the panel
                    // reports 43.
                    if (v != null) com.lanmelia.client.data.local.Prefs.setSkippedUpdate(context, v)
                    showUpdateDialog = false
                    pendingContinue?.invoke()
                    pendingContinue = null
                }
            }
            ConfirmDialog(
                title = title,
                body = body,
                onConfirm = onConfirm,
                onDismiss = onDismiss,
            )
        }

        val onContinue: () -> Unit = remember(context, nav, scope) {
            {
                // 1a. Apply a non-blank panel language; recreate the
                // activity when the resolved language changes.
                val panelLang = com.lanmelia.client.Services.config?.language
                    ?.takeIf { it.isNotBlank() }
                if (panelLang != null) {
                    val before = com.lanmelia.client.data.local.Prefs.resolvedLang(context)
                    com.lanmelia.client.data.local.Prefs.setPanelLang(context, panelLang)
                    val after = com.lanmelia.client.data.local.Prefs.resolvedLang(context)
                    // The activity is recreated only when the resolved language actually changed
                    // and the context is an Activity.
                    if (before != after && context is android.app.Activity) {
                        context.recreate()
                    }
                }

                // 1b. Session routing.
                val doNext: () -> Unit = {
                    val existing = SessionStore.load(context)
                    val configuredBase = com.lanmelia.client.Services.serverBase
                    if (existing != null && !configuredBase.isNullOrBlank()) {
                        // The stored session is kept but its serverBase is replaced with the
                        // configured one; popUpTo boot inclusive removes boot from the back stack,
                        // so Back does not return to it.
                        sessionState.value = existing.copy(
                            serverBase = configuredBase,
                        )
                        sessionState.value?.let { applySession(it, context) }
                        nav.navigate("menu") {
                            popUpTo("boot") { inclusive = true }
                        }
                    } else {
                        nav.navigate("login") {
                            popUpTo("boot") { inclusive = true }
                        }
                    }
                }

                // 2. Prompt for an APK update when auto-update is on,
                // the panel's versionCode is newer than the installed
                // one and not skipped, and an apkUrl is set.
                val config = com.lanmelia.client.Services.config
                // If the package lookup fails, installed is 0, so any positive panel versionCode
                // counts as newer.
                val installed = runCatching {
                    context.packageManager.getPackageInfo(context.packageName, 0)
                        .longVersionCode
                }.getOrDefault(0L)
                val skipped = com.lanmelia.client.data.local.Prefs.skippedUpdate(context)
                // Example: installed 41, panel 42, skipped 0, auto-update on and apkUrl set gives
                // a prompt; after a dismiss, skipped becomes 42 and the same config no longer
                // prompts.
                val shouldPrompt = config != null &&
                    config.apkAutoUpdate &&
                    config.versionCode > installed &&
                    config.versionCode != skipped &&
                    !config.apkUrl.isNullOrBlank()

                // When prompting, doNext is parked in pendingContinue instead of running, so
                // navigation waits for the user's answer.
                if (shouldPrompt) {
                    pendingContinue = doNext
                    showUpdateDialog = true
                } else {
                    doNext()
                }
            }
        }
        // Each call of onContinue re-reads the config and the stored session.
        BootScreen(vm, onContinue)
    }
}
