/*
 * Renders one row of a lazy server list, where each index maps to an OvpnServer in items and is
 * drawn as a flag, its label and a check mark when it is the selected server. Clicking a row
 * writes that server into the shared selected state and closes the list through listOpen. The row
 * bound to rowFocus is the selected server, or the first server in the UI state when nothing is
 * selected, so a caller can move focus there. A per-row focus flag switches the background colour.
 */
package com.lanmelia.client.ui.vpn

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanmelia.client.R
import com.lanmelia.client.data.panel.OvpnServer
import com.lanmelia.client.ui.common.QText
import com.lanmelia.client.ui.common.tvFocus

/** Voce della lista server: bandiera, etichetta e check sul server selezionato. */
internal class ServerItemContent(
    private val items: List<OvpnServer>,
    private val rowFocus: FocusRequester,
    private val card: Color,
    private val selected: MutableState<OvpnServer?>,
    private val state: State<VpnUiState>,
    private val listOpen: MutableState<Boolean>,
    private val teal: Color,
    private val context: Context,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall within items, or this lookup throws.
        val s = items[index]
        // Per-row focus flag, kept across recompositions and written by onFocusChanged.
        val focused = remember { mutableStateOf(false) }
        scope.run {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(
                        if (s == selected.value || (selected.value == null && s == state.value.servers.firstOrNull())) {
                            // Example: with selected null and servers [A, B], only row A gets this
                            // requester.
                            Modifier.focusRequester(rowFocus)
                        } else Modifier,
                    )
                    .onFocusChanged { focused.value = it.hasFocus }
                    .tvFocus(RoundedCornerShape(12.dp), 1f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (focused.value) Color(0xFF1B2D4A) else card)
                    .clickable {
                        // Selecting and closing happen together, so picking a server also
                        // dismisses the list.
                        selected.value = s
                        listOpen.value = false
                    }
                    .padding(horizontal = 18.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Keyed on s, so the resource lookup reruns only when the row's server changes.
                val flagRes = remember(s) {
                    // The country code is lowercased into a drawable name, so IT becomes flag_it.
                    // A missing resource gives 0, which maps to null, as does a null country.
                    s.country?.lowercase()?.let { cc ->
                        context.resources.getIdentifier("flag_$cc", "drawable", context.packageName).takeIf { it != 0 }
                    }
                }
                // Falls back to the generic cat_vpn drawable when no flag was found.
                Image(
                    painter = painterResource(flagRes ?: R.drawable.cat_vpn),
                    contentDescription = null,
                    modifier = Modifier.size(38.dp),
                    contentScale = ContentScale.Fit,
                )
                QText(s.serverLabel(), modifier = Modifier.padding(start = 16.dp).weight(1f), fontSize = 19.sp)
                // The check compares only with selected, not with the first-server fallback used
                // for focus.
                if (s == selected.value) {
                    QText("✓", color = teal, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
