/*
 * Builds the settings hub: a back button and title over a four-column grid holding three groups of
 * tiles, each with a full-width heading. Each tile only calls back into the lambda the caller
 * passed in, so what a tile does is decided by the caller. The heading list and the group list are
 * read by the same group index, so their order has to stay in step. The screen's only state is a
 * focus requester, which it asks for focus once on entry. SettingTile draws one tile from a
 * Setting's title, icon, danger flag and click action.
 */
package com.lanmelia.client.ui.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanmelia.client.R
import com.lanmelia.client.data.xtream.Session
import com.lanmelia.client.ui.common.Bg2
import com.lanmelia.client.ui.common.IconBtn
import com.lanmelia.client.ui.common.QText
import com.lanmelia.client.ui.common.tvFocus
import com.lanmelia.client.ui.theme.OrBtnRed

/**
 * ARGB colour with a partial alpha (0xCC), so the Bg2 layer drawn underneath still shows through
 * ordinary tiles; danger tiles use OrBtnRed instead.
 */
private val TileBg = Color(0xCC10192B)

/** Hub das definições: uma grelha de mosaicos em grupos (conta, conteúdo, reprodução). */
@Composable
fun SettingsScreen(
    current: Session?,
    onBack: () -> Unit,
    onOpenSpeedTest: () -> Unit,
    onOpenPlayerSettings: (engine: String) -> Unit,
    onOpenOtherSettings: () -> Unit,
    onLogout: () -> Unit,
    onOpenAccount: () -> Unit,
    onRefreshRequest: () -> Unit,
) {
    // Indexed by group position in GroupTitle(groupTitles, gi): entry 0 heads groups[0], and so
    // on, so adding or reordering a group means changing both lists together.
    val groupTitles = listOf(
        stringResource(R.string.settings_group_account),
        stringResource(R.string.settings_group_content),
        stringResource(R.string.settings_group_playback),
    )
    // The account tile needs a session; without one only logout is offered in that group.
    val groups = listOf(
        listOfNotNull(
            current?.let { Setting(stringResource(R.string.account), R.drawable.settings_account, onClick = onOpenAccount) },
            Setting(stringResource(R.string.signout), R.drawable.settings_exit, danger = true, onClick = onLogout),
        ),
        listOf(
            Setting(stringResource(R.string.update_contents), R.drawable.settings_update, onClick = onRefreshRequest),
            Setting(stringResource(R.string.speed_test), R.drawable.settings_speedtest, onClick = onOpenSpeedTest),
        ),
        listOf(
            // One tile per player engine; the keys are the names PlayerController reads.
            Setting(stringResource(R.string.player_settings) + " EXO", R.drawable.settings_player, onClick = { onOpenPlayerSettings("EXO") }),
            Setting(stringResource(R.string.player_settings) + " VLC", R.drawable.settings_player, onClick = { onOpenPlayerSettings("VLC") }),
            Setting(stringResource(R.string.other_settings), R.drawable.settings_other, onClick = onOpenOtherSettings),
        ),
    )
    // Remembered so the same requester survives recomposition; it is passed to SettingItem
    // together with the group index.
    val firstTile = remember { FocusRequester() }
    // The key Unit makes this run once, on first composition. requestFocus throws when no node has
    // attached this requester yet, and runCatching drops that so the screen still opens, just
    // without a focused tile.
    LaunchedEffect(Unit) { runCatching { firstTile.requestFocus() } }

    // Black fill first, then Bg2, then the content, as later children of a Box draw on top of
    // earlier ones.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        Bg2()
        Column(Modifier.fillMaxSize()) {
            // The header row sits outside the grid, so it stays put while the tiles scroll.
            Row(Modifier.fillMaxWidth().padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
                IconBtn(R.drawable.left_arrow, 40.dp, onBack)
                // The two leading spaces are the gap between the arrow and the title text.
                QText("  " + stringResource(R.string.nav_settings), fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
            // Fixed(4) gives four equal columns whatever the screen width; the padding keeps tiles
            // off the left, right and bottom edges.
            LazyVerticalGrid(
                GridCells.Fixed(4),
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 40.dp, end = 40.dp, bottom = 30.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Each group adds one heading that spans maxLineSpan (all four columns), then its
                // tiles at one column each, so every heading starts a new row. With group sizes 2,
                // 2 and 3 that makes six rows: heading, 2 tiles, heading, 2 tiles, heading, 3
                // tiles.
                groups.forEachIndexed { gi, group ->
                    item(key = "group-$gi", span = { GridItemSpan(maxLineSpan) }) { GroupTitle(groupTitles, gi) }
                    // Tile keys come from the titles, so the EXO and VLC suffixes on the player
                    // tiles are what keep those two keys apart.
                    items(
                        group.size,
                        key = ItemKey({ (it as Setting).title }, group),
                        span = ItemSpan({ GridItemSpan(1) }, group),
                        contentType = ItemContentType(DefaultContentType, group),
                    ) { i -> SettingItem(this, i, group, gi, group, firstTile) }
                }
            }
        }
    }
}

/** One tile: icon and title; a danger tile is red. A click runs the setting's action. */
@Composable
internal fun SettingTile(s: Setting, modifier: Modifier) {
    // The caller's modifier comes first and the padding last. Clip comes before background and
    // clickable, so both the fill and the press feedback follow the 12 dp rounded corners.
    Column(
        modifier.fillMaxWidth().height(130.dp)
            .tvFocus(RoundedCornerShape(12.dp), 1.05f)
            .clip(RoundedCornerShape(12.dp))
            .background(if (s.danger) OrBtnRed else TileBg)
            .clickable(onClick = s.onClick)
            .padding(12.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The content description is null because the title text below already names the tile.
        Image(painterResource(s.icon), null, Modifier.size(52.dp), contentScale = ContentScale.Fit)
        // Up to two centred lines, so longer titles, such as the player settings plus the engine
        // name, wrap instead of being cut to one line.
        QText(s.title, Modifier.padding(top = 10.dp), fontSize = 15.sp, fontWeight = FontWeight.Medium,
            maxLines = 2, textAlign = TextAlign.Center)
    }
}
