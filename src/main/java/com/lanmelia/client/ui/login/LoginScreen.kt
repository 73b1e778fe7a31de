/*
 * Renders the sign-in screen in one of three modes chosen from `Services.config.loginType`: an
 * activation-code field, a MAC-only waiting screen, or a username and password form. `LoginField`
 * shows each input as a focusable row that swaps to a `BasicTextField` editor on click, Enter or
 * D-pad centre, then steps focus to the next target through the `FocusRequester`s that
 * `LoginScreen` passes in. The `kbWanted` flag is shared by all fields: a field sets it when Next
 * is pressed, and the field that receives focus reads and clears it to open its own editor.
 * Submits go through `vm.submit`, whose `state` drives the error text and spinner. A portal dialog
 * saves the chosen index and replaces `Services.config` with `forPortal(idx)`.
 */
package com.lanmelia.client.ui.login

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanmelia.client.R
import com.lanmelia.client.Services
import com.lanmelia.client.data.local.Prefs
import com.lanmelia.client.data.panel.forPortal
import com.lanmelia.client.data.xtream.Session
import com.lanmelia.client.ui.common.Bg2
import com.lanmelia.client.ui.common.OrButton
import com.lanmelia.client.ui.common.QText
import com.lanmelia.client.ui.theme.orFocus
import com.lanmelia.client.ui.theme.orSkyBlue
import com.lanmelia.client.ui.theme.quicksand
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Field band colours: focused background, entered text, hint.
private val EdFocused = Color(4291283918)
private val EdText = Color(4282532418)
private val EdHint = Color(4285164138)
/**
 * One input row whose value is hoisted through `v` and `onV`. `requesterFrom` is attached to the
 * view-mode row only, so it can take focus only while the row is not editing. After Next or Done,
 * focus goes to `requesterTo`, or moves down when that is null. `nextOpensKeyboard` decides
 * whether the target should open its editor on arrival.
 */
@Composable
private fun LoginField(
    v: String, onV: (String) -> Unit, hint: String, icon: Int,
    trans: androidx.compose.ui.text.input.VisualTransformation =
        androidx.compose.ui.text.input.VisualTransformation.None,
    keyboard: KeyboardOptions = KeyboardOptions.Default,
    autofocusFallback: MutableState<Boolean>,
    requesterFrom: FocusRequester, requesterTo: FocusRequester?,
    nextOpensKeyboard: Boolean = true,
    eyeIcon: (@androidx.compose.runtime.Composable () -> Unit)? = null,
) {
    // Chooses which child is composed: the focusable view row or the text field, never both at
    // once.
    var editing by remember { mutableStateOf(false) }
    val focused = remember { mutableStateOf(false) }
    // Marks that this row has entered editing, so the effect's else branch runs only on a real
    // exit from the editor and not on the first composition, when `editing` starts out false.
    val hadEditing = remember { mutableStateOf(false) }
    // Set by `advance()` so that leaving the editor does not pull focus back to this row while
    // focus is being sent on to the next target.
    val advancing = remember { mutableStateOf(false) }
    val editFocus = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    val keyboardCtl = LocalSoftwareKeyboardController.current
    val scope = rememberCoroutineScope()

    // The IME is driven explicitly: shown once the editor holds focus, hidden
    // when view mode returns. Leaving the editor hands focus back to the
    // view-mode row unless focus is already moving on to the next target.
    LaunchedEffect(editing) {
        if (editing) {
            hadEditing.value = true
            // The view row is about to leave composition, so its focus flag is cleared here
            // instead of staying true until view mode returns.
            focused.value = false
            keyboardCtl?.hide()
            // Let the view-mode FocusRequester settle before handing focus
            // over, then open the IME only once the editor holds focus.
            delay(350)
            // `requestFocus` throws when its requester is not yet attached to a composed node. The
            // throw is swallowed, so if the editor is not yet laid out, focus just stays where it
            // is.
            try { editFocus.requestFocus() } catch (_: Throwable) {}
            delay(150)
            keyboardCtl?.show()
        } else if (hadEditing.value) {
            hadEditing.value = false
            // On Back, focus goes back to `requesterFrom`. The 30 ms delay gives the view row time
            // to be recomposed and take that requester again.
            if (!advancing.value) {
                delay(30)
                try { requesterFrom.requestFocus() } catch (_: Throwable) {}
            }
        }
    }

    // Focus may already sit on this row when the previous field's Next asks for its editor, so no
    // focus change comes to open it.
    LaunchedEffect(focused.value, autofocusFallback.value) { if (focused.value && autofocusFallback.value && !editing) { autofocusFallback.value = false; editing = true } }

    // Leaves the editor and moves focus on to the next target, retrying once.
    fun advance() {
        // Order matters. `advancing` is set before `editing` turns false, so the effect skips its
        // refocus. Focus is then requested twice, at 200 ms and again 450 ms later (650 ms in
        // all), so that a target that was not yet attached on the first try still gets focus.
        advancing.value = true
        keyboardCtl?.hide()
        editing = false
        scope.launch {
            repeat(2) { attempt ->
                delay(if (attempt == 0) 200L else 450L)
                if (requesterTo != null) {
                    // The flag is set before the request so that the target's `onFocusChanged`
                    // sees it when focus arrives. For example, username Next sets it to true, and
                    // the password row opens its editor. The password row uses false, so the
                    // sign-in button simply gets focus.
                    if (attempt == 0) autofocusFallback.value = nextOpensKeyboard
                    try { requesterTo.requestFocus() } catch (_: Throwable) {}
                } else {
                    focusManager.moveFocus(FocusDirection.Down)
                }
            }
            // Cleared only after both attempts, so the earlier exit from the editor has already
            // run its effect with the refocus skipped.
            advancing.value = false
        }
    }

    // The band uses the focused colour while the row has focus or is being edited, and `orSkyBlue`
    // otherwise.
    Box(
        Modifier
            .height(50.dp).fillMaxWidth()
            .background(if (focused.value || editing) EdFocused else orSkyBlue)
    ) {
        // Field icon: 30x30, padded 10 from left and top.
        Image(androidx.compose.ui.res.painterResource(icon), null,
            Modifier.padding(start = 10.dp, top = 10.dp).size(30.dp),
            contentScale = ContentScale.Fit)
        // The 60 dp start inset clears the icon (10 dp pad plus 30 dp icon). The end inset grows
        // to 45 dp when an eye icon has to fit on the right.
        Box(Modifier.fillMaxSize().padding(start = 60.dp, end = if (eyeIcon != null) 45.dp else 10.dp), contentAlignment = Alignment.CenterStart) {
            if (!editing) {
                Box(
                    Modifier.fillMaxSize()
                        .focusRequester(requesterFrom)
                        .onFocusChanged { focused.value = it.isFocused; if (it.isFocused && autofocusFallback.value) { autofocusFallback.value = false; editing = true } }
                        .focusable()
                        .onPreviewKeyEvent {
                            // Editing opens on key-up, and the event is consumed by returning
                            // true; every other key returns false and goes on to normal focus
                            // handling.
                            if (it.type == KeyEventType.KeyUp && (it.key == Key.DirectionCenter || it.key == Key.Enter)) { editing = true; true } else false
                        }
                        .clickable { editing = true },
                    contentAlignment = Alignment.CenterStart
                ) {
                    // In view mode the text is drawn by hand, so the transformation is applied
                    // here through `trans.filter`. With `PasswordVisualTransformation`, each
                    // character shows as one mask character, the same as in the editor.
                    if (v.isEmpty()) Text(hint, color = EdHint, fontSize = 18.sp, fontFamily = quicksand, maxLines = 1)
                    else Text(trans.filter(androidx.compose.ui.text.AnnotatedString(v)).text.text, color = EdText, fontSize = 18.sp, fontFamily = quicksand, maxLines = 1)
                }
            } else {
                // The IME action is forced to Next whatever the supplied options say. Both Next
                // and Done call `advance()`.
                BasicTextField(
                    value = v, onValueChange = onV,
                    modifier = Modifier.fillMaxWidth()
                        .focusRequester(editFocus)
                        .onPreviewKeyEvent {
                            // Back on key-down leaves the editor and is consumed, so the same
                            // press does not also leave the screen. Because `advancing` is false
                            // here, the effect returns focus to the row.
                            if (it.type == KeyEventType.KeyDown && it.key == Key.Back) {
                                editing = false; true
                            } else false
                        },
                    textStyle = TextStyle(color = EdText, fontSize = 18.sp, fontFamily = quicksand),
                    singleLine = true, visualTransformation = trans,
                    keyboardOptions = keyboard.copy(imeAction = androidx.compose.ui.text.input.ImeAction.Next),
                    keyboardActions = androidx.compose.foundation.text.KeyboardActions(
                        onNext = { advance() }, onDone = { advance() },
                    ),
                    cursorBrush = androidx.compose.ui.graphics.SolidColor(orFocus)
                )
            }
        }
        // Drawn inside the 45 dp end inset kept free above.
        if (eyeIcon != null) Box(Modifier.align(Alignment.CenterEnd).padding(end = 5.dp)) { eyeIcon() }
    }
}

/**
 * `onLoggedIn` is never called here directly; it is handed to `vm.submit`.
 */
@Composable
fun LoginScreen(onLoggedIn: (Session) -> Unit, vm: LoginViewModel = viewModel()) {
    val state by vm.state.collectAsStateWithLifecycle()
    // The entered text and the visibility toggle are kept with `rememberSaveable`, so they survive
    // configuration changes. The keyboard flag and the requesters are rebuilt instead.
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var showPass by rememberSaveable { mutableStateOf(false) }
    // One flag shared by every field: written by the field that advances, then read and cleared by
    // the field that receives focus.
    val kbWanted = remember { mutableStateOf(false) }
    val userReq = remember { FocusRequester() }
    val passReq = remember { FocusRequester() }
    val signInReq = remember { FocusRequester() }

    // Login form mode from the panel config: "activation" (single code
    // field), "mac" (identify-only, no form) or the plain login form.
    val cfg = Services.config
    val ctx = LocalContext.current
    // The mode is normalised, so for example " MAC " becomes "mac". A null config or a null
    // `loginType` falls through to the plain login form.
    val formMode = cfg?.loginType?.trim()?.lowercase()
    val isActivation = formMode == "activation"
    val isMac = formMode == "mac"
    // This mode string is what `vm.submit` receives, in both the button handler and the automatic
    // MAC submit.
    val loginType = if (isActivation) "activation" else if (isMac) "mac" else "login"
    // "Mac" mode identifies the device by a MAC-like id.
    val deviceMac = remember { Prefs.macLikeId(ctx) }
    val activationUrl = cfg?.activationUrl
    // The remote starts on the form's first field: the code field, the button in "mac" mode, else the username.
    LaunchedEffect(Unit) { requestFirstFocus(if (isActivation) passReq else if (isMac) signInReq else userReq) }


    // Keyed on the mode, so this runs once on entry and again only if the mode changes.
    LaunchedEffect(loginType) {
        // With an activation URL, MAC mode signs in straight away, with empty username and
        // password, using the device id.
        if (isMac && activationUrl != null) {
            // With an activation URL, sign in through it straight away.
            vm.submit("mac", activationUrl, "", "", deviceMac, onLoggedIn)
        } else if (isMac && formMode == "mac") {
            // Otherwise report the device to the panel and keep showing the
            // MAC while it waits for activation.
            try {
                // Runs only in MAC mode when no activation URL is set. Any failure of the
                // heartbeat call is swallowed and the screen keeps waiting.
                val devId = com.lanmelia.client.data.local.Prefs.deviceId(ctx)
                Services.panel.heartbeat(deviceMac, devId)
            } catch (_: Throwable) { /* panel unreachable → keep waiting */ }
        }
    }

    var infoDialog by remember { mutableStateOf<Pair<String, String>?>(null) }
    infoDialog?.let { (t, b) -> com.lanmelia.client.ui.settings.InfoDialog(t, b) { infoDialog = null } }
    Box(
        Modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.TopStart
    ) {
        // Drawn first, so the shadow overlay and the card sit on top of it.
        Bg2()
        // Corner-shadow overlay at 70% opacity.
        Image(androidx.compose.ui.res.painterResource(R.drawable.corner_shadow), null,
            Modifier.fillMaxSize().alpha(0.7f), contentScale = ContentScale.FillBounds)
        // Login card: 350dp wide, 15dp corners, translucent background and a
        // thin border; the logo is skipped when the panel turns it off.
        Column(
            Modifier.align(Alignment.Center).width(350.dp)
                .clip(RoundedCornerShape(15.dp))
                .background(Color(0x3B040404))
                .border(0.5.dp, Color(0x76565555), RoundedCornerShape(15.dp))
                .padding(15.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // `!= false` shows the logo when the config is null or the flag is unset; only an
            // explicit false hides it.
            if (cfg?.showLoginLogo != false) {
                Image(painterResource(R.drawable.logo), null,
                    Modifier.size(80.dp).alpha(0.99f),
                    contentScale = ContentScale.Fit)
                Spacer(Modifier.height(10.dp))
            }

            // The code is stored in the `password` state and submitted in that argument position.
            // With Next going to the sign-in button and `nextOpensKeyboard` false, the button just
            // takes focus without opening an editor.
            if (isActivation) {
                // "activation" mode: single code field + SIGN IN, in the same
                // view mode as the username row.
                LoginField(password, { password = it }, "Código de ativação", R.drawable.password_icon,
                    autofocusFallback = kbWanted,
                    requesterFrom = passReq, requesterTo = signInReq,
                    nextOpensKeyboard = false,
                )
            } else if (isMac) {
                // "Mac" mode: identify-only screen.
                QText("Dispositivo inativo", color = Color(0xFFE6EEF7), fontSize = 18.sp)
                Spacer(Modifier.height(4.dp))
                // The same id that the heartbeat and the automatic submit send.
                QText("MAC: $deviceMac", color = Color.White, fontSize = 20.sp)
                QText("Envia este código ao apoio para ativar o dispositivo.", color = Color(0xFFD0DBE8), fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp), textAlign = androidx.compose.ui.text.style.TextAlign.Center)
                // Support contacts from the panel config.
                listOfNotNull(cfg?.supportEmail, cfg?.supportPhone).forEach {
                    QText(it, color = Color(0xFFFFB65A), fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp))
                }
                Spacer(Modifier.height(6.dp))
            } else {
                // Username and password rows: 50dp bands with a 5dp gap.
                LoginField(username, { username = it }, stringResource(R.string.username),
                    R.drawable.username_icon, autofocusFallback = kbWanted,
                    requesterFrom = userReq, requesterTo = passReq,
                )
                Spacer(Modifier.height(5.dp))
                // The eye icon flips `showPass`, which swaps the transformation in both the view
                // row and the editor.
                LoginField(password, { password = it }, stringResource(R.string.password),
                    R.drawable.password_icon,
                    trans = if (showPass) androidx.compose.ui.text.input.VisualTransformation.None
                            else PasswordVisualTransformation(),
                    keyboard = KeyboardOptions(keyboardType = KeyboardType.Password),
                    autofocusFallback = kbWanted,
                    requesterFrom = passReq, requesterTo = signInReq,
                    nextOpensKeyboard = false,
                    eyeIcon = {
                        Image(androidx.compose.ui.res.painterResource(
                            if (showPass) R.drawable.show_pass_close else R.drawable.show_pass), null,
                            Modifier.size(35.dp).clickable { showPass = !showPass },
                            contentScale = ContentScale.Fit)
                    },
                )
            }
            // Shown whenever the view model reports an error, below whichever form mode is active.
            state.error?.let { QText(it, color = Color(0xFFFF8A80), fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp).background(Color(0xB3000000), RoundedCornerShape(8.dp)).padding(horizontal = 10.dp, vertical = 6.dp), textAlign = androidx.compose.ui.text.style.TextAlign.Center) }
            Spacer(Modifier.height(10.dp))
            Box(
                Modifier.fillMaxWidth().height(50.dp),
                contentAlignment = Alignment.TopStart
            ) {
            // While loading, the button is not composed, so `signInReq` is detached. A field's
            // Next request against it then throws, and `LoginField` catches that.
            if (state.loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(32.dp).align(Alignment.Center),
                    color = orFocus
                )
            } else {
                // MAC mode relabels the button; its submit still sends `loginType` "mac" with the
                // empty username and password.
                val btnLabel = if (isMac) "ATUALIZAR"
                    else stringResource(R.string.sign_in).uppercase()
                OrButton(btnLabel,
                    onClick = { vm.submit(loginType, activationUrl, username, password, deviceMac, onLoggedIn) },
                    modifier = Modifier.fillMaxSize().focusRequester(signInReq), height = 50.dp, fontSize = 20.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Medium)
            }
            }

            // Shown only when signup is true and the URL is non-blank. A failure to launch the
            // view intent, such as having no app to handle it, is swallowed.
            if (cfg?.signup == true && !cfg.signupUrl.isNullOrBlank()) {
                Spacer(Modifier.height(5.dp))
                OrButton(stringResource(R.string.sign_up).uppercase(), onClick = {
                    try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(cfg.signupUrl))) } catch (_: Throwable) {}
                }, modifier = Modifier.fillMaxWidth(), height = 50.dp, fontSize = 20.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Medium)
            }
        }

        // Server (portal) selector when the panel defines several environments.
        val portals = cfg?.portals ?: emptyList()
        // Ask for the server on first launch; afterwards only when the user
        // taps the server button.
        var showServer by remember {
            // The dialog opens by itself only on a launch with more than one portal and no portal
            // saved as chosen before.
            mutableStateOf(portals.size > 1 && !Prefs.portalChosen(ctx))
        }
        var serverIdx by remember {
            // The saved index is clamped to the list. With 3 portals, a saved value of 5 becomes
            // 2. With no portals the upper bound is `coerceAtLeast(0)` = 0, which avoids
            // `coerceIn(0, -1)` throwing.
            mutableStateOf(Prefs.selectedPortal(ctx).coerceIn(0, (portals.size - 1).coerceAtLeast(0)))
        }
        // The server button appears only when there is a choice to make; `serverIdx` is already
        // within range for the lookup.
        if (portals.size > 1) {
            OrButton("Server: " + portals[serverIdx].name,
                onClick = { showServer = true },
                modifier = Modifier.align(Alignment.BottomEnd).padding(end = 24.dp, bottom = 20.dp).width(260.dp), height = 44.dp, fontSize = 16.sp)
        }
        // The dialog can be dismissed without a choice, which leaves `serverIdx` and the config
        // unchanged.
        if (showServer) {
            androidx.compose.ui.window.Dialog(onDismissRequest = { showServer = false }) {
                Column(
                    Modifier.clip(RoundedCornerShape(14.dp)).background(Color(0xFF111A28))
                        .padding(20.dp).width(380.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start,
                ) {
                    // On open, focus goes to the selected server's button, or
                    // to the first one when the selection is out of range.
                    val focusOnOpen = remember { FocusRequester() }
                    // Attached to exactly one button below, so the request lands on the current
                    // selection.
                    LaunchedEffect(Unit) { try { focusOnOpen.requestFocus() } catch (_: Throwable) {} }
                    QText("Selecionar servidor", color = Color.White, fontSize = 18.sp, modifier = Modifier.padding(bottom = 6.dp))
                    // A choice updates local state, saves the index, replaces the global config
                    // with that portal's view and then closes the dialog. The checkmark marks the
                    // current index.
                    portals.forEachIndexed { idx, p ->
                        val sel = idx == serverIdx
                        OrButton(
                            (if (sel) "✓  " else "") + p.name,
                            onClick = {
                                serverIdx = idx
                                Prefs.setSelectedPortal(ctx, idx)
                                Services.config = Services.config?.forPortal(idx)
                                showServer = false
                            },
                            modifier = if (sel || (idx == 0 && serverIdx !in portals.indices)) Modifier.fillMaxWidth().focusRequester(focusOnOpen) else Modifier.fillMaxWidth(),
                            height = 46.dp, fontSize = 17.sp,
                        )
                    }
                }
            }
        }
    }
}
