package com.lanmelia.client.ui.series

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lanmelia.client.R
import com.lanmelia.client.ui.common.QText

/** Linha de um episódio: miniatura, título, episódio, temporada, duração e sinopse. */
@Composable
fun EpisodeItem(ep: EpisodeRow, enabled: Boolean, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The logo shows while the thumbnail loads, on failure and for episodes without an image.
        AsyncImage(
            model = ep.image,
            contentDescription = null,
            modifier = Modifier
                .size(90.dp, 56.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(Color(0x44000000)),
            placeholder = painterResource(R.drawable.logo),
            error = painterResource(R.drawable.logo),
            contentScale = ContentScale.Crop,
        )
        Column(
            Modifier
                .weight(1f)
                .padding(start = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            QText(ep.title, color = Color(0xFFAFADAD), fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1)
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                QText("Episódio ${ep.number}", color = Color(0xFF877336), fontSize = 12.sp)
                QText(
                    "Temporada ${ep.season}", color = Color(0xFF928F8F), fontSize = 12.sp,
                    modifier = Modifier.padding(start = 20.dp))
                ep.duration?.let {
                    QText(it, color = Color(0xFF928F8F), fontSize = 12.sp,
                        modifier = Modifier.padding(start = 20.dp))
                }
            }
            ep.plot?.takeIf { it.isNotBlank() }?.let {
                QText(it, color = Color(0xFFA1A4A4), fontSize = 12.sp, lineHeight = 14.sp, maxLines = 2)
            }
        }
    }
}
