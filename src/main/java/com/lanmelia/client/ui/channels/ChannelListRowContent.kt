/*
 * Draws one category row of a lazy list, looked up by index in items. The label, highlight and
 * click behaviour come from shared state. uiState gives the selected category, and profiles and
 * currentProfile shape the favorites label. Taps go to a CategoryClickAction, which may write
 * pinFor or profilesOpen.
 */
package com.lanmelia.client.ui.channels

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanmelia.client.R
import com.lanmelia.client.ui.theme.Quicksand

class ChannelListRowContent(
  private val items: List<CatRow>,
  private val vm: ChannelListViewModel,
  private val uiState: State<ChannelListUiState>,
  private val pinFor: MutableState<CatRow?>,
  private val profilesOpen: MutableState<Boolean>,
  private val profiles: MutableState<List<String>>,
  private val currentProfile: MutableState<String>,
) {
  @Composable
  operator fun invoke(
      scope: LazyItemScope,
      index: Int,
  ) {
    val cat = items[index]
    // Selection is matched by id, not by object identity.
    val sel = cat.id == uiState.value.selectedCat?.id
    // Cached per vm, cat and uiState. pinFor and profilesOpen are not keys, so replacing either
    // state object keeps the old action.
    val onClick = remember(vm, cat, uiState) { CategoryClickAction(vm, cat, pinFor, uiState, profilesOpen) }
    Column(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
    ) {
      // "__fav__" and "__added__" are the built-in pseudo categories
      val lbl = when (cat.id) {
        // With two or more profiles, the label is the favorites string, a dot and the current
        // profile name. With one profile it is the string alone.
        CAT_FAV -> stringResource(R.string.favorites) + (if (profiles.value.size > 1) " · " + currentProfile.value else "")
        CAT_ADDED -> stringResource(R.string.recently_added)
        else -> cat.name
      }
      // Selected rows use the highlight colour, and other rows the normal text colour.
      val fg = Color(if (sel) 0xFFFFC300 else 0xFFF4F3F0)
      Text(
          text = buildAnnotatedString {
            // Locked rows get a padlock prefix before the uppercased label.
            if (cat.locked) append("🔒 ")
            append(lbl.uppercase())
            // A null count adds nothing. Otherwise it is appended smaller and dimmer, e.g. 42
            // gives " (42)".
            cat.count?.let { withStyle(SpanStyle(color = Color(0xFFB6BFB9), fontSize = 12.sp)) { append(" ($it)") } }
          },
          modifier = Modifier.padding(start = 15.dp, top = 10.dp, end = 20.dp, bottom = 10.dp),
          color = fg,
          fontWeight = FontWeight.Medium,
          fontFamily = Quicksand,
          fontSize = 16.sp,
          maxLines = 2,
      )
      // Translucent divider one dp high under every row.
      Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0x30FFFFFF)))
    }
  }
}
