package com.lanmelia.client

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.lanmelia.client.data.local.Prefs
import com.lanmelia.client.data.panel.PanelMqtt
import com.lanmelia.client.data.remind.ProgramRemind
import com.lanmelia.client.data.xtream.SessionStore
import com.lanmelia.client.ui.reminders.ReminderPopup
import com.lanmelia.client.ui.settings.InfoDialog
import kotlinx.coroutines.launch

/**
 * Null or blank values become "-" so no route segment is ever empty, which would break the route
 * match. Uri.encode also escapes "/" so a value cannot split into extra segments.
 */
private fun enc(s: String?): String = Uri.encode(s?.ifBlank { "-" } ?: "-")

/**
 * Reverses enc: "-" comes back as an empty string, so a value that is exactly "-" also comes back
 * empty.
 */
private fun dec(s: String?): String = Uri.decode(s ?: "-").let { if (it == "-") "" else it }

@Composable
fun AppRoot() {
    val context = LocalContext.current
    // application context alcançável por qualquer subtela sem mudar assinaturas.
    val appCtx = context.applicationContext as Application
    val navController = rememberNavController()
    // Uma unica sessao na raiz: login, menu e configuracoes compartilham o mesmo estado.
    // A sessao salva usa o serverBase atual dos Services quando houver um.
    val session = remember {
        // Read once because remember has no key. It is null when nothing is saved, and the boot
        // route then decides between menu and login.
        mutableStateOf(SessionStore.load(context)?.let { s -> Services.serverBase?.let { s.copy(it) } ?: s })
    }
    // Aba focada do menu (Live/VOD/Series/Radio...), compartilhada com as telas abertas a partir dele.
    val currentTab = remember { mutableStateOf(0) }

    // A intro so aparece enquanto ainda nao foi exibida.
    val startRoute = if (IntroState.shown) "boot" else "intro"

    // The builder captures the State holders, not their values. Each destination reads
    // session.value and currentTab.value when it composes, so a login or logout shows up without
    // rebuilding the graph.
    val nav: (NavGraphBuilder) -> Unit = remember(navController, context, appCtx) {
        { gx: NavGraphBuilder ->
            gx.composable("intro") {
                IntroScreen {
                    IntroState.shown = true
                    // popUpTo(0) with inclusive clears the whole back stack, so Back cannot return
                    // to the intro. The same pattern below keeps boot and login out of the stack.
                    navController.navigate("boot") { popUpTo(0) { inclusive = true } }
                }
            }
            gx.composable("boot") {
                // Receives the session snapshot from this composition. An applied session replaces
                // the root state before navigating, so the menu composes with it.
                BootLoader(
                    context = context,
                    session = session.value,
                    onSessionApplied = { applied ->
                        session.value = applied
                        navController.navigate("menu") { popUpTo(0) { inclusive = true } }
                    },
                    onGoLogin = { navController.navigate("login") { popUpTo(0) { inclusive = true } } },
                )
            }
            gx.composable("login") {
                LoginScreen(context = context, onLogged = { applied ->
                    // Grava a conta escolhida como perfil padrao, assim na proxima abertura
                    // o boot ja entra direto nela.
                    SessionStore.makeDefault(context, applied.username)
                    session.value = applied
                    navController.navigate("menu") { popUpTo(0) { inclusive = true } }
                })
            }
            gx.composable("menu") {
                MenuScreen(
                    session = session.value, context = context,
                    onLive = { navController.navigate("catchupList") },
                    onMovies = { navController.navigate("channels/movie/false") },
                    onSeries = { navController.navigate("channels/series/false") },
                    onRadio = { navController.navigate("radioList") },
                    onSettings = { navController.navigate("settings") },
                    onSearch = { navController.navigate("search") },
                    tabState = currentTab,
                )
            }
            gx.composable("settings") {
                SettingsScreen(
                    nav = navController, context = context, session = session.value,
                    categoryFilters = currentTab.value,
                )
            }
            gx.composable(
                "trailer/{videoId}",
                arguments = listOf(navArgument("videoId") { type = NavType.StringType }),
            ) { bsb -> TrailerScreen(nav = navController, videoId = bsb.arguments?.getString("videoId").orEmpty()) }
            gx.composable("speedtest") {
                WifiSpeedTestScreen(nav = navController)
            }
            gx.composable(
                "playersettings/{engine}",
                arguments = listOf(navArgument("engine") { type = NavType.StringType }),
            ) { bsb ->
                PlayerSettingsScreen(
                    nav = navController,
                    engine = bsb.arguments?.getString("engine").orEmpty(),
                )
            }
            gx.composable("othersettings") { OtherSettingsScreen(nav = navController) }
            gx.composable("account") {
                // Logout clears the root session and returns to the menu, so the menu and every
                // later screen receive a null session.
                AccountScreen(
                    nav = navController, session = session.value,
                    onLogout = {
                        session.value = null
                        navController.navigate("menu") { popUpTo(0) { inclusive = true } }
                    },
                )
            }
            gx.composable("vpn") {
                VpnScreen(
                    nav = navController, appContext = appCtx, session = session.value,
                )
            }
            gx.composable("recordings") {
                RecordingsScreen(nav = navController)
            }
            // The fav segment must be literally true or false for BoolType to parse it. The menu
            // routes always pass false.
            gx.composable(
                "channels/{type}/{fav}",
                arguments = listOf(
                    navArgument("type") { type = NavType.StringType },
                    navArgument("fav") { type = NavType.BoolType },
                ),
            ) { bsb ->
                ChannelsScreen(
                    nav = navController,
                    appContext = appCtx,
                    session = session.value,
                    type = bsb.arguments?.getString("type").orEmpty(),
                    favouritesOnly = bsb.arguments?.getBoolean("fav") ?: false,
                    onSelect = { key, fav -> MenuState.lastChannelKey = key; MenuState.lastChannelFav = fav },
                    mainTabIndex = currentTab.value,
                )
            }
            gx.composable("epg") {
                EpgScreen(
                    nav = navController,
                    appContext = appCtx,
                    session = session.value,
                )
            }
            gx.composable("catchupList") {
                CatchupListScreen(
                    nav = navController,
                    appContext = appCtx,
                    session = session.value,
                    mainTabIndex = currentTab.value,
                )
            }
            gx.composable("reminders") {
                RemindersScreen(nav = navController, session = session.value)
            }
            gx.composable("radioList") {
                RadioListScreen(
                    nav = navController,
                    appContext = appCtx,
                    session = session.value,
                    mainTabIndex = currentTab.value,
                )
            }
            gx.composable(
                "radio/{streamId}/{name}/{icon}",
                arguments = listOf(
                    navArgument("streamId") { type = NavType.LongType },
                    navArgument("name") { type = NavType.StringType },
                    navArgument("icon") { type = NavType.StringType },
                ),
            ) { bsb ->
                // Popup de escolha video x radio ao abrir um canal que tem TV ao vivo
                var showTypeChoice by remember { mutableStateOf(false) }
                if (showTypeChoice) {
                    AppChoicePopup(
                        title = stringResource(R.string.choose_playback_type),
                        message = stringResource(R.string.has_video_or_radio),
                        leftText = stringResource(R.string.watch_video),
                        rightText = stringResource(R.string.listen_radio),
                        onLeft = { showTypeChoice = false; openLive(navController, "-", bsb.arguments?.getString("name").orEmpty(), bsb.arguments?.getLong("streamId") ?: 0L) },
                        onRight = { showTypeChoice = false },
                        onDismiss = { showTypeChoice = false },
                        zone = ClockZone.system(),
                    )
                }
                RadioScreen(
                    nav = navController,
                    appContext = appCtx,
                    session = session.value,
                    streamId = bsb.arguments?.getLong("streamId") ?: 0L,
                    name = dec(bsb.arguments?.getString("name")),
                    icon = dec(bsb.arguments?.getString("icon")),
                    hasLiveVideo = false,
                    onShowLiveVideoChoice = { showTypeChoice = true },
                )
            }
            gx.composable(
                "catchup/{streamId}/{name}",
                arguments = listOf(
                    navArgument("streamId") { type = NavType.LongType },
                    navArgument("name") { type = NavType.StringType },
                ),
            ) { bsb ->
                CatchupScreen(
                    nav = navController,
                    session = session.value,
                    streamId = bsb.arguments?.getLong("streamId") ?: 0L,
                    name = dec(bsb.arguments?.getString("name")),
                )
            }
            gx.composable("search") {
                SearchScreen(
                    nav = navController, session = session.value,
                    onOpenLive = { cid, cname, sid -> openLive(navController, cid, cname, sid) },
                    onOpenVod = { vid, ext, n, icon -> openVod(navController, vid, ext, n, icon) },
                    onOpenSeries = { sid, n, icon -> openSeries(navController, sid, n, icon) },
                )
            }
            gx.composable(
                "vod/{vodId}/{ext}/{name}/{icon}",
                arguments = listOf(
                    navArgument("vodId") { type = NavType.LongType },
                    navArgument("ext") { type = NavType.StringType },
                    navArgument("name") { type = NavType.StringType },
                    navArgument("icon") { type = NavType.StringType },
                ),
            ) { bsb ->
                VodScreen(
                    nav = navController, context = context, session = session.value,
                    vodId = bsb.arguments?.getLong("vodId") ?: 0L,
                    containerExtension = bsb.arguments?.getString("ext").orEmpty(),
                    name = dec(bsb.arguments?.getString("name")), icon = dec(bsb.arguments?.getString("icon")),
                )
            }
            gx.composable(
                "live/{catId}/{catName}/{streamId}",
                arguments = listOf(
                    navArgument("catId") { type = NavType.StringType },
                    navArgument("catName") { type = NavType.StringType },
                    navArgument("streamId") { type = NavType.LongType },
                ),
            ) { bsb ->
                LiveScreen(
                    nav = navController, appContext = appCtx, context = context, session = session.value,
                    categoryName = dec(bsb.arguments?.getString("catName")),
                    index = bsb.arguments?.getString("catId").orEmpty(),
                    playStreamId = bsb.arguments?.getLong("streamId") ?: 0L,
                    onFavChanged = { PinnedRefresher.requestRefresh() },
                )
            }
            gx.composable(
                "series/{seriesId}/{name}/{cover}",
                arguments = listOf(
                    navArgument("seriesId") { type = NavType.LongType },
                    navArgument("name") { type = NavType.StringType },
                    navArgument("cover") { type = NavType.StringType },
                ),
            ) { bsb ->
                SeriesScreen(
                    nav = navController, context = context, session = session.value,
                    seriesId = bsb.arguments?.getLong("seriesId") ?: 0L,
                    name = dec(bsb.arguments?.getString("name")), cover = dec(bsb.arguments?.getString("cover")),
                )
            }
            gx.composable(
                "player/{engine}",
                arguments = listOf(navArgument("engine") { type = NavType.StringType }),
            ) { bsb -> PlayerScreen(nav = navController, engine = bsb.arguments?.getString("engine").orEmpty()) }
        }
    }
    // startDestination is only honoured when the graph is first set up. A later change to
    // IntroState.shown does not move an already built stack.
    NavHost(navController = navController, startDestination = startRoute, builder = nav)

    // Host GLOBAL de mensagens do painel, sobreposto ao app inteiro.
    MessageHost(profile = session.value?.username)

    // Host GLOBAL de lembretes EPG: assiste por usuario de fora do NavHost
    // e exibe o aviso na raiz.
    ReminderHost(profile = session.value?.username, onOpen = { rem ->
        // Abre o canal ao vivo do lembrete.
        openLive(navController, rem.categoryId, rem.categoryName, rem.streamId.toLongOrNull() ?: 0L)
    })
}

private fun openLive(nav: NavHostController, catId: String, catName: String, streamId: Long) {
    // Every route built here goes through enc, so destinations can pass the values through dec.
    nav.navigate("live/${enc(catId)}/${enc(catName)}/$streamId")
}

private fun openVod(nav: NavHostController, vodId: Long, ext: String, name: String, icon: String) {
    nav.navigate("vod/$vodId/${enc(ext)}/${enc(name)}/${enc(icon)}")
}

private fun openSeries(nav: NavHostController, seriesId: Long, name: String, cover: String) {
    nav.navigate("series/$seriesId/${enc(name)}/${enc(cover)}")
}

/** Host global do aviso de lembrete EPG. Assiste por usuario FORA do NavHost
 *  e exibe o popup na raiz.*/
@Composable
private fun ReminderHost(profile: String?, onOpen: (ProgramRemind) -> Unit) {
    val context = LocalContext.current
    val current = remember { mutableStateOf<ProgramRemind?>(null) }
    // Assiste SOMENTE enquanto o app esta na foreground (STARTED). Em background a coleta para;
    // ao voltar, repeatOnLifecycle reinicia.
    val owner = LocalLifecycleOwner.current
    // Keyed on profile: switching users cancels the old collection and starts one for the new
    // profile. A null profile collects nothing.
    LaunchedEffect(profile) {
        if (profile == null) return@LaunchedEffect
        // Assiste por profile apenas em FOREGROUND.
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // repeatOnLifecycle suspends until the effect is cancelled. Collection stops below
            // STARTED and starts a fresh watch when the app returns to the foreground.
            ProgramRemindersManager.watch(context, profile).collect { current.value = it }
        }
    }
    // Nothing is composed while there is no reminder.
    val rem = current.value ?: return
    // Remembered without keys because current is the same State object for the host's lifetime.
    val dismiss = remember { ({ current.value = null }) }
    // Abrir encerra a exibicao e repassa o lembrete ao onOpen.
    ReminderPopup(rem, dismiss) {
        // Clears the popup before navigating, so it does not stay on top of the opened channel.
        current.value = null
        onOpen(rem)
    }
}

/** Host do popup de mensagem do painel para o perfil ativo; "Ok" marca a mensagem como lida.*/
@Composable
private fun MessageHost(profile: String?) {
    val context = LocalContext.current
    val current = remember { mutableStateOf<String?>(null) }

    // Assiste SOMENTE enquanto foreground (STARTED cancela ao ir para o background, como no host de lembrete).
    val owner = LocalLifecycleOwner.current
    // Keyed on profile for the same reason as the reminder host. A logged-out user sees no panel
    // messages.
    LaunchedEffect(profile) {
        if (profile == null) return@LaunchedEffect
        // coleta imediata das mensagens declaradas na foreground, antes do polling
        launch { current.value = MessagePopupManager.popupMessage(context, profile) }
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            MessageWatcher.watch(profile, context).collect { current.value = it }
        }
    }

    val msg = current.value ?: return
    // "Ok" marca como lida e dispensa
    val ok = remember(context, msg) {
        {
            // Stores the message as last read before publishing it on PanelMqtt.readMessage, then
            // hides the dialog.
            Prefs.setLastReadMessage(context, msg)
            PanelMqtt.readMessage.value = msg
            current.value = null
        }
    }
    InfoDialog(
        title = context.getString(R.string.message),
        message = "Mensagem\n$msg",
        onOk = ok,
    )
}
