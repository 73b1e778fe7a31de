/*
 * Renders the search screen: typing in the field or picking a filter chip pushes the query and the
 * chosen types into the view model, and the state it publishes is drawn back as a spinner, an
 * error, a hint, a no-results message or the results. The local state has three parts: the field
 * text, the filter and an optional focused section. Any edit to the query or filter clears the
 * focused section, so new results always open in the all-sections view. Results are split by
 * ContentType. Each non-empty type becomes a header and a horizontal row, and "Ver tudo" on a
 * header swaps the whole list for a grid of that one type. SectionHeader and ResultCard are shared
 * by both views.
 */
package com.lanmelia.client.ui.search

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.lanmelia.client.ui.common.QText
import com.lanmelia.client.ui.common.PosterImage
import com.lanmelia.client.ui.common.tvFocus
import com.lanmelia.client.ui.home.ContentType
import com.lanmelia.client.ui.home.NavIcon
import com.lanmelia.client.ui.home.NavIconKind
import com.lanmelia.client.ui.theme.quicksand

/**
 * Palette shared by the screen, the filter chips, the section headers and the cards.
 */
private val Bg = Color(0xFF060B18)
private val CardBg = Color(0xFF10192B)
private val Teal = Color(0xFF35C7D6)
private val Muted = Color(0xFF8194A8)

@Composable
fun SearchScreen(vm: SearchViewModel, onBack: () -> Unit, onOpen: (SearchResult) -> Unit) {
    // Recomposes on every new state the view model emits; collection pauses while the lifecycle is
    // below STARTED.
    val state by vm.state.collectAsStateWithLifecycle()
    // Texto local do campo, iniciado com a última pesquisa.
    var query by remember { mutableStateOf(state.query) }
    // Not taken from the view model, so each time the screen enters composition the filter starts
    // at ALL.
    var filter by remember { mutableStateOf(Filter.ALL) }
    // Secção em foco (clicada num cabeçalho). null = vista normal com todas as secções.
    var focusedSection by remember { mutableStateOf<ContentType?>(null) }
    // Attached to the text field through focusRequester below; requestFocus throws if no node is
    // attached, which is why the call in the effect is wrapped in runCatching.
    val focus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current

    // The Unit key makes this run once per entry into composition, after the first layout has
    // attached the requester.
    LaunchedEffect(Unit) {
        // Ao entrar no ecrã: foco no campo de pesquisa e teclado à vista.
        runCatching { focus.requestFocus() }
        keyboard?.show()
    }

    // Texto ou filtro muda → relança a pesquisa nos campos certos.
    LaunchedEffect(query, filter) {
        // onlyTypes is assigned before onQuery is called, so anything onQuery does with it already
        // sees the new filter's types. Changing either key cancels the previous run of this effect
        // and starts a new one.
        vm.onlyTypes = filter.types
        vm.onQuery(query)
    }

    // Voltar a partir de uma secção focada volta para a vista normal (as 3 secções); senão sai do ecrã.
    BackHandler { if (focusedSection != null) focusedSection = null else onBack() }

    Box(modifier = Modifier.fillMaxSize().background(Bg), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 32.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            // Campo de pesquisa, com os filtros por baixo.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color(0x59000000))
                        .border(1.dp, Color(0x24FFFFFF), RoundedCornerShape(12.dp))
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    NavIcon(NavIconKind.SEARCH, Muted, 24.dp)
                    Spacer(Modifier.width(12.dp))
                    // The placeholder is declared first, so the text field draws on top of it and
                    // the cursor stays visible over the hint text.
                    Box(Modifier.weight(1f)) {
                        // Placeholder sobreposto enquanto o campo está vazio.
                        if (query.isEmpty()) {
                            QText("Pesquisar canais, filmes e séries", color = Muted, fontSize = 18.sp)
                        }
                        // Besides updating the text, every edit clears focusedSection, so a grid
                        // of one type never survives a new query.
                        BasicTextField(
                            value = query,
                            onValueChange = { query = it; focusedSection = null },
                            singleLine = true,
                            textStyle = TextStyle(color = Color.White, fontSize = 18.sp, fontFamily = quicksand),
                            cursorBrush = SolidColor(Teal),
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                            // Pesquisar no teclado esconde o teclado.
                            keyboardActions = KeyboardActions(onSearch = {
                                keyboard?.hide()
                            }),
                            // Seta para baixo passa o foco para os filtros.
                            modifier = Modifier.fillMaxWidth().focusRequester(focus)
                                .onPreviewKeyEvent {
                                    // Only KeyDown of the down arrow is consumed (returning true
                                    // stops the field handling it); every other key, including the
                                    // matching KeyUp, falls through to normal handling.
                                    if (it.type == KeyEventType.KeyDown &&
                                        it.key == Key.DirectionDown
                                    ) {
                                        focusManager.moveFocus(FocusDirection.Down); true
                                    } else false
                                },
                        )
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // One chip per Filter entry, in declaration order; the selected chip gets the teal
                // background with dark bold text.
                Filter.entries.forEach { f ->
                    val sel = f == filter
                    QText(
                        f.label,
                        color = if (sel) Color(0xFF04141A) else Color(0xFFD7E1EC),
                        fontSize = 15.sp,
                        fontWeight = if (sel) FontWeight.Bold else FontWeight.Medium,
                        modifier = Modifier
                            .tvFocus(RoundedCornerShape(20.dp), scale = 1.05f)
                            .clip(RoundedCornerShape(20.dp))
                            .background(if (sel) Teal else CardBg)
                            .clickable { filter = f; focusedSection = null }
                            .padding(horizontal = 18.dp, vertical = 8.dp),
                    )
                }
            }
            Spacer(Modifier.height(10.dp))

            // Partitions the results by type; a result whose type is none of these three appears
            // in no section. Example: results typed LIVE, VOD, LIVE give live = 2, vod = 1, series
            // = 0.
            val live = state.results.filter { it.type == ContentType.LIVE }
            val vod = state.results.filter { it.type == ContentType.VOD }
            val series = state.results.filter { it.type == ContentType.SERIES }

            when {
                // The branches are checked in order: indexing, then error, then short query, then
                // empty results, then focused section, then the normal view. So typing "a" shows
                // the hint even while older results are still in state.
                state.indexing -> Box(
                    Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator(color = Teal) }
                state.error != null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    QText(state.error!!, color = Color(0xFFFF8A80))
                }
                // Uses the local text, trimmed: " ab " counts as 2 letters and passes, while "a "
                // shows the hint.
                query.trim().length < 2 -> Hint()
                state.results.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // Quotes state.query, the query held by the view model, rather than the local
                    // field text.
                    QText("Sem resultados para \"${state.query}\"", color = Muted, fontSize = 16.sp)
                }
                focusedSection != null -> {
                    // SERIES, and any type other than LIVE or VOD, maps to the series list.
                    val list = when (focusedSection) {
                        ContentType.LIVE -> live; ContentType.VOD -> vod; else -> series
                    }
                    SectionHeader(
                        title = sectionTitle(focusedSection!!),
                        count = list.size,
                        actionText = "Fechar",
                        onAction = { focusedSection = null },
                    )
                    // Six columns for the square channel cards and seven for the narrower 2:3
                    // posters.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(if (focusedSection == ContentType.LIVE) 6 else 7),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) { items(list, key = { it.id }) { r -> ResultCard(r, Modifier.fillMaxWidth()) { onOpen(r) } } }
                }
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // Section order is fixed as live, films, series, and empty sections are
                    // dropped. Example: with no films, only the live and series headers and rows
                    // appear.
                    listOf(
                        ContentType.LIVE to live,
                        ContentType.VOD to vod,
                        ContentType.SERIES to series,
                    ).filter { it.second.isNotEmpty() }.forEach { (section, list) ->
                        item(key = "h-$section") {
                            SectionHeader(
                                title = sectionTitle(section),
                                count = list.size,
                                actionText = "Ver tudo",
                                onAction = { focusedSection = section },
                            )
                        }
                        // The whole row is one item of the outer column, holding a nested LazyRow
                        // that scrolls sideways through 130dp-wide cards.
                        item(key = "r-$section") {
                            LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                items(list, key = { it.id }) { r ->
                                    ResultCard(r, Modifier.width(130.dp)) { onOpen(r) }
                                }
                            }
                        }
                    }
                    // Margem no fim da lista.
                    item { Box(Modifier.fillMaxWidth().height(120.dp)) { } }
                }
            }
        }
    }
}

/**
 * The when has no else branch, so it compiles only because these three cases cover every
 * ContentType.
 */
internal fun sectionTitle(t: ContentType) = when (t) {
    ContentType.LIVE -> "TV em direto"; ContentType.VOD -> "Filmes"; ContentType.SERIES -> "Séries TV"
}

/**
 * Shown whenever the trimmed query has fewer than two characters.
 */
@Composable private fun Hint() = Column(
    Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
) {
    NavIcon(NavIconKind.SEARCH, Muted, 56.dp)
    Spacer(Modifier.height(12.dp))
    QText("Escreve pelo menos duas letras", color = Color(0xFFD7E1EC), fontSize = 18.sp)
    QText("Pesquisa canais em direto, filmes e séries", modifier = Modifier.padding(top = 4.dp), color = Muted, fontSize = 14.sp)
}

/** Cabeçalho de secção: título em maiúsculas, contagem e uma ação à direita. */
@Composable
internal fun SectionHeader(title: String, count: Int, actionText: String, onAction: () -> Unit) {
    // The count text takes weight(1f), which pushes the action to the right edge. Example: title
    // "Filmes" with count 12 reads "FILMES  ·  12" followed by the action.
    Row(Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically) {
        QText(title.uppercase(), color = Color(0xFFD7E1EC), fontSize = 16.sp, fontWeight = FontWeight.Bold)
        QText("  ·  $count", color = Muted, fontSize = 14.sp, modifier = Modifier.weight(1f))
        // tvFocus is applied before clip, so the focus treatment is not cut to the 8dp rounded
        // clip that bounds the click area.
        QText(actionText,
            modifier = Modifier
                .tvFocus(RoundedCornerShape(8.dp), scale = 1.05f)
                .clip(RoundedCornerShape(8.dp)).clickable { onAction() }
                .padding(horizontal = 10.dp, vertical = 4.dp),
            color = Teal, fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold)
    }
}

@Composable
internal fun ResultCard(r: SearchResult, modifier: Modifier, onClick: () -> Unit) {
    // Channels get a square image area with the icon fitted inside 10dp of padding. Films and
    // series get a 2:3 poster that fills its box. Example: at 130dp wide, a channel image is 130dp
    // tall and a poster is 195dp.
    val isChannel = r.type == ContentType.LIVE
    Column(
        modifier = modifier
            .tvFocus(RoundedCornerShape(10.dp))
            .clip(RoundedCornerShape(10.dp)).background(CardBg).clickable { onClick() },
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Box(modifier = Modifier.fillMaxWidth().aspectRatio(if (isChannel) 1f else 2f / 3f), contentAlignment = Alignment.TopStart) {
            if (isChannel)
                PosterImage(r.icon, Modifier.fillMaxSize().padding(10.dp), ContentScale.Fit, imageScale = 0.42f)
            else PosterImage(r.icon, Modifier.fillMaxSize())
        }
        // The title strip sits below the image at full card width, centred, with at most two lines
        // at 15sp line height.
        Box(modifier = Modifier.fillMaxWidth().background(Color(0x33000000)).padding(horizontal = 6.dp, vertical = 6.dp),
            contentAlignment = Alignment.Center) {
            QText(r.title, fontSize = 12.sp, fontWeight = FontWeight.Medium, maxLines = 2, textAlign = TextAlign.Center, lineHeight = 15.sp)
        }
    }
}
