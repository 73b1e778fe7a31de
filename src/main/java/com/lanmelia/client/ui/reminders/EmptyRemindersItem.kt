/*
 * Defines empty-state content as a composable lambda with a LazyItemScope receiver, so it can be
 * passed as item content inside a lazy list. It draws a full-width card clipped to 12dp rounded
 * corners, filled with Card and padded by 16dp. Inside, text lines stack top-down in Portuguese: a
 * section title, the empty message, a help heading and how-to steps.
 */
package com.lanmelia.client.ui.reminders

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanmelia.client.ui.common.QText

// List item shown when there are no program reminders yet, with a short usage hint.
internal val emptyRemindersItem: @Composable LazyItemScope.() -> Unit = {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Card)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // At 15sp semi-bold, this title stands out from the 13sp text below it.
        QText("Lembretes de programas", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        QText("Ainda não tens lembretes de programas.", color = Muted, fontSize = 13.sp)
        // Arrangement.Top adds no gaps, so this 8dp spacer alone separates the message from the
        // help section.
        Spacer(Modifier.height(8.dp))
        QText("Ajuda", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        // This long instruction wraps within the card width, less 16dp padding on each side.
        QText(
            "Abre o Guia TV, mantém o título do programa premido e seleciona Lembrete de programa.",
            color = Muted,
            fontSize = 13.sp,
        )
    }
}
