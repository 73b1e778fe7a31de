package com.lanmelia.client.ui.rec

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp

/**
 * OrButton in the compiled form the list items (CategoryItem, ChannelItem) call it in: they pass
 * the composer and the change and default flags by hand. Their default flags leave fontSize (a
 * packed TextUnit) and the flags after it at their defaults.
 */
@Suppress("UNUSED_PARAMETER")
internal fun OrButton(
    text: String, onClick: () -> Unit, modifier: Modifier, height: Dp, fontSize: Long,
    selected: Boolean, danger: Boolean, primary: Boolean, fontWeight: FontWeight?,
    composer: Composer, changed: Int, default: Int,
) {
    val button: @Composable () -> Unit = {
        com.lanmelia.client.ui.common.OrButton(text, onClick, modifier, height,
            selected = selected, danger = danger, primary = primary, fontWeight = fontWeight)
    }
    // A composable lambda is compiled to a function of the composer and the change flags.
    @Suppress("UNCHECKED_CAST")
    (button as (Composer, Int) -> Unit)(composer, 0)
}
