/*
 * Renders the settings tile at an index in a lazy grid item, attaching the first-tile focus
 * requester to just one tile.
 */
package com.lanmelia.client.ui.settings

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

@Composable
internal fun SettingItem(scope: LazyGridItemScope, index: Int, items: List<Setting>, groupIndex: Int, group: List<Setting>, firstTile: FocusRequester) = with(scope) {
    // The seed check uses identity (===), so an equal but distinct Setting gets no focus
    // requester.
    val s = items[index]
    // The first tile of the first group carries the initial-focus requester.
    val seed = if (groupIndex == 0 && s === group.first()) Modifier.focusRequester(firstTile) else Modifier
    SettingTile(s, seed)
}
