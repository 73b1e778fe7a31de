/*
 * Renders one poster cell of a lazy row by index. It looks up the item in the captured list,
 * builds a fixed-size, rounded, focusable and clickable box, and draws the item's icon inside it.
 * Only index 0 attaches the optional focus requester, so a caller can send focus to the start of
 * the row.
 */
package com.lanmelia.client.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.lanmelia.client.ui.common.PosterImage
import com.lanmelia.client.ui.common.tvFocus

// Ячейка постера в PosterRow: первый элемент получает firstFocus, клик передаёт item в onClick.
internal class PosterRowItemContent(
    private val items: List<com.lanmelia.client.ui.channels.GridItem>,
    private val firstFocus: androidx.compose.ui.focus.FocusRequester?,
    private val onClick: (com.lanmelia.client.ui.channels.GridItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        val item = items[index]
        val shape = androidx.compose.foundation.shape.RoundedCornerShape(12.dp)
        // Width and height come before clip and background, so the translucent black fill covers
        // exactly the poster area. When firstFocus is null or the index isn't 0, the plain
        // Modifier adds nothing.
        var mod = androidx.compose.ui.Modifier
            .then(if (index == 0 && firstFocus != null) androidx.compose.ui.Modifier.focusRequester(firstFocus) else androidx.compose.ui.Modifier)
            .width(PosterW).height(PosterH)
            .tvFocus(shape)
            .clip(shape).background(Color(0x88000000))
            .clickable { onClick(item) }
        androidx.compose.foundation.layout.Box(mod) {
            PosterImage(item.icon, androidx.compose.ui.Modifier.fillMaxSize())
        }
    }
}
