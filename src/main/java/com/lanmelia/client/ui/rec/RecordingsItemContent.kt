/*
 * Renders one row per recording in a Compose lazy list, reading each entry from the items list by
 * index. Clicking a row stores its Rec in the shared MutableState, so whoever owns that state
 * decides what action follows. Each row shows a status icon, a one-line title, a metadata line
 * and, for recordings not yet recorded, a status badge.
 */
package com.lanmelia.client.ui.rec

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanmelia.client.data.rec.Rec
import com.lanmelia.client.data.rec.RecDb
import com.lanmelia.client.ui.common.QText
import com.lanmelia.client.ui.common.tvFocus
import com.lanmelia.client.ui.home.NavIcon
import com.lanmelia.client.ui.home.NavIconKind

import java.io.File

/**
 * The caller must size the lazy list to items.size, because content indexes items directly and any
 * larger index throws.
 */
class RecordingsItemContent(
    private val items: List<Rec>,
    private val actionDelegate: MutableState<Rec?>,
) {

    // Row shown for each recording in the lazy list.
    val content: @Composable LazyItemScope.(index: Int) -> Unit = { index ->
        val rec = items[index]
        val modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Card)
            .tvFocus()
            .clickable { actionDelegate.value = rec }
            .padding(14.dp)
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // RECORDED gets the VOD icon; every other status gets the CATCHUP icon.
            NavIcon(
                if (rec.status == RecDb.RECORDED) NavIconKind.VOD else NavIconKind.CATCHUP,
                Teal, 22.dp,
            )
            // weight(1f) gives the text column the leftover width, so the trailing badge keeps its
            // space.
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                QText(rec.title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                // Length is shown only when positive: 45 gives "  ·  45 min", while 0 adds
                // nothing.
                val size = if (rec.length > 0) "  ·  ${rec.length} min" else ""
                // Size is added only when the path names an existing regular file; a missing file
                // or a directory gives null, so no size is shown.
                val file = File(rec.path).takeIf { f -> f.isFile }
                val sz = if (file != null) "  ·  ${fmtSize(file.length())}" else ""
                QText("${rec.date}$size$sz", color = Muted, fontSize = 12.sp)
            }
            // RECORDING_NOW shows a red "● REC"; any other status that is not RECORDED shows
            // "Agendada" in Teal.
            if (rec.status != RecDb.RECORDED) QText(
                if (rec.status == RecDb.RECORDING_NOW) "● REC" else "Agendada",
                color = if (rec.status == RecDb.RECORDING_NOW) Color(0xFFFF5A5A) else Teal,
                fontSize = 12.sp,
            )
        }
    }
}
