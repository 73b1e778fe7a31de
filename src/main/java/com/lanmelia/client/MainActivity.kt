package com.lanmelia.client

import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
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
import com.lanmelia.client.data.local.LocaleUtil
import com.lanmelia.client.data.local.Prefs
import com.lanmelia.client.data.panel.PanelMqtt
import com.lanmelia.client.data.remind.ProgramRemind
import com.lanmelia.client.data.xtream.SessionStore
import com.lanmelia.client.ui.reminders.ReminderPopup
import com.lanmelia.client.ui.settings.InfoDialog
import com.lanmelia.client.ui.theme.AltaClientTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleUtil.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { AltaClientTheme { AppRoot() } }
    }
}

/**
 * Null or blank values become "-" so no route segment is ever empty, which would break the route
 * match. Uri.encode also escapes "/" so a value cannot split into extra segments.
 */
internal fun enc(s: String?): String = Uri.encode(s?.ifBlank { "-" } ?: "-")

/**
 * Reverses enc on a value that Navigation has already decoded: "-" comes back as an empty string,
 * so a value that is exactly "-" also comes back empty.
 */
internal fun dec(s: String?): String = (s ?: "-").let { if (it == "-") "" else it }

/** Extension forms of enc and dec, for the holders that call them on the value. */
@JvmName("encValue") internal fun String?.enc(): String = enc(this)
@JvmName("decValue") internal fun String?.dec(): String = dec(this)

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
    // Chave de recarga do catalogo: as configuracoes a incrementam e as telas de lista e o menu
    // recriam os seus ViewModels com ela.
    val refreshKey = remember { mutableStateOf(0) }

    // A intro so aparece enquanto ainda nao foi exibida.
    val startRoute = if (IntroState.shown) "boot" else "intro"

    // The builder captures the State holders, not their values. Each destination reads
    // session.value and currentTab.value when it composes, so a login or logout shows up without
    // rebuilding the graph.
    val buildGraph: (NavGraphBuilder) -> Unit = remember(navController, context, appCtx) {
        { graph: NavGraphBuilder ->
            graph.composable("intro") {
                IntroRoute(navController)(this, it)
            }
            graph.composable("boot") {
                // Receives the session snapshot from this composition. An applied session replaces
                // the root state before navigating, so the menu composes with it.
                AppRootBootEntry(context, navController, session)(this, it)
            }
            graph.composable("login") {
                // Grava a conta escolhida como perfil padrao, assim na proxima abertura
                // o boot ja entra direto nela.
                AppRootLoginDestination(context, navController, session)(this, it)
            }
            graph.composable("menu") {
                AppRootContent(it, context, appCtx, navController, session, refreshKey)
            }
            graph.composable("settings") {
                SettingsDestination(navController, context, session, refreshKey)(this, it)
            }
            graph.composable(
                "trailer/{videoId}",
                arguments = listOf(navArgument("videoId") { type = NavType.StringType }),
            ) { entry -> TrailerDestination(navController)(this, entry) }
            graph.composable("speedtest") {
                speedTestRoute(navController)(this, it)
            }
            graph.composable(
                "playersettings/{engine}",
                arguments = listOf(navArgument("engine") { type = NavType.StringType }),
            ) { entry ->
                PlayerSettingsRoute(navController)(this, entry)
            }
            graph.composable("othersettings") { OtherSettingsRoute(navController)(this, it) }
            graph.composable("account") {
                AccountRoute(navController, session)(this, it)
            }
            graph.composable("vpn") {
                VpnRoute(appCtx, navController, session)(this, it)
            }
            graph.composable("recordings") {
                RecordingsRoute(navController)(this, it)
            }
            // The fav segment must be literally true or false for BoolType to parse it. The menu
            // routes always pass false.
            graph.composable(
                "channels/{type}/{fav}",
                arguments = listOf(
                    navArgument("type") { type = NavType.StringType },
                    navArgument("fav") { type = NavType.BoolType },
                ),
            ) { entry ->
                ChannelListRoute(appCtx, navController, entry, session, refreshKey)
            }
            graph.composable("epg") {
                EpgRoute(appCtx, navController, session)
            }
            graph.composable("catchupList") {
                CatchupRoute(appCtx, navController, session, refreshKey)
            }
            graph.composable("reminders") {
                AppRootRemindersEntry(navController, session)(this, it)
            }
            graph.composable("radioList") {
                AppRootRadioEntry(appCtx, navController, session, refreshKey)(this, it)
            }
            graph.composable(
                "radio/{streamId}/{name}/{icon}",
                arguments = listOf(
                    navArgument("streamId") { type = NavType.LongType },
                    navArgument("name") { type = NavType.StringType },
                    navArgument("icon") { type = NavType.StringType },
                ),
            ) { entry ->
                RadioPlayerDestination(appCtx, navController, session)(this, entry)
            }
            graph.composable(
                "catchup/{streamId}/{name}",
                arguments = listOf(
                    navArgument("streamId") { type = NavType.LongType },
                    navArgument("name") { type = NavType.StringType },
                ),
            ) { entry ->
                CatchupDestination(navController, session)(this, entry)
            }
            graph.composable("search") {
                SearchDestination(navController, session)(this, it)
            }
            graph.composable(
                "vod/{vodId}/{ext}/{name}/{icon}",
                arguments = listOf(
                    navArgument("vodId") { type = NavType.LongType },
                    navArgument("ext") { type = NavType.StringType },
                    navArgument("name") { type = NavType.StringType },
                    navArgument("icon") { type = NavType.StringType },
                ),
            ) { entry ->
                AppRootVodDetailDestination(navController, context, session)(this, entry)
            }
            graph.composable(
                "live/{catId}/{catName}/{streamId}",
                arguments = listOf(
                    navArgument("catId") { type = NavType.StringType },
                    navArgument("catName") { type = NavType.StringType },
                    navArgument("streamId") { type = NavType.LongType },
                ),
            ) { entry ->
                AppRootLiveDestination(appCtx, context, navController, session)(this, entry)
            }
            graph.composable(
                "series/{seriesId}/{name}/{cover}",
                arguments = listOf(
                    navArgument("seriesId") { type = NavType.LongType },
                    navArgument("name") { type = NavType.StringType },
                    navArgument("cover") { type = NavType.StringType },
                ),
            ) { entry ->
                SeriesDetailDestination(navController, context, session)(this, entry)
            }
            graph.composable(
                "player/{engine}",
                arguments = listOf(navArgument("engine") { type = NavType.StringType }),
            ) { entry -> PlayerDestination(navController)(this, entry) }
        }
    }
    // startDestination is only honoured when the graph is first set up. A later change to
    // IntroState.shown does not move an already built stack.
    NavHost(navController = navController, startDestination = startRoute, builder = buildGraph)

    // Host GLOBAL de mensagens do painel, sobreposto ao app inteiro.
    MessageHost(profile = session.value?.username)

    // Host GLOBAL de lembretes EPG: assiste por usuario de fora do NavHost
    // e exibe o aviso na raiz.
    ReminderHost(profile = session.value?.username, onOpen = { rem ->
        // Abre o canal ao vivo do lembrete.
        openLive(navController, rem.categoryId, rem.categoryName, rem.streamId.toLongOrNull() ?: 0L)
    })
}

internal fun openLive(nav: NavHostController, catId: String, catName: String, streamId: Long) {
    // Every route built here goes through enc, so destinations can pass the values through dec.
    nav.navigate("live/${enc(catId)}/${enc(catName)}/$streamId")
}

internal fun openVod(nav: NavHostController, vodId: Long, ext: String?, name: String, icon: String?) {
    nav.navigate("vod/$vodId/${enc(ext)}/${enc(name)}/${enc(icon)}")
}

internal fun openSeries(nav: NavHostController, seriesId: Long, name: String, cover: String?) {
    nav.navigate("series/$seriesId/${enc(name)}/${enc(cover)}")
}

internal fun appRootOpenLive(nav: NavHostController, categoryId: String, categoryName: String, focusStreamId: Long) =
    openLive(nav, categoryId, categoryName, focusStreamId)

internal fun appRootOpenVod(nav: NavHostController, vodId: Long, ext: String?, name: String, icon: String?) =
    openVod(nav, vodId, ext, name, icon)

internal fun appRootOpenSeries(nav: NavHostController, seriesId: Long, name: String, cover: String?) =
    openSeries(nav, seriesId, name, cover)

/** Host global do aviso de lembrete EPG. Assiste por usuario FORA do NavHost
 *  e exibe o popup na raiz.*/
@Composable
private fun ReminderHost(profile: String?, onOpen: (ProgramRemind) -> Unit) {
    val context = LocalContext.current
    val current = ProgramRemindersManager.current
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
    val current = MessageWatcher.popup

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
