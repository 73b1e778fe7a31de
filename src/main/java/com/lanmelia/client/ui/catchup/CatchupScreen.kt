/*
 * Shows the catch-up archive for one channel as a full-screen Compose layout that follows the
 * state flow of CatchupViewModel. While that state is loading, a spinner is shown. When there are
 * no days, the error text or a fallback message is shown. Otherwise a fixed-width list of days
 * sits beside a list of programs. Tapping a day calls selectDay on the view model. Tapping a
 * program passes the view model's playUrl for it and its title up through onPlay, so playback
 * itself is left to the caller.
 */
package com.lanmelia.client.ui.catchup

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanmelia.client.ui.common.QText
import com.lanmelia.client.ui.theme.OrPlayerBase
import com.lanmelia.client.ui.theme.orFocus
import com.lanmelia.client.ui.theme.orSecondBg
import com.lanmelia.client.ui.theme.orSkyBlue
import java.text.SimpleDateFormat

@Composable
fun CatchupScreen(
    vm: CatchupViewModel,
    onPlay: (String, String) -> Unit
) {
    // Collection follows the lifecycle, so updates only arrive while the screen is at least
    // started.
    val state by vm.state.collectAsStateWithLifecycle()
    val ctx = androidx.compose.ui.platform.LocalContext.current
    // Without remember keys, this formatter is built once while the screen stays in composition.
    // Day names come from the device's default locale.
    val dayFmt = remember { SimpleDateFormat("EEEE d MMMM", java.util.Locale.getDefault()) }
    // Horários em 12h ou 24h conforme a preferência do utilizador.
    val timeFmt = remember {
        // ENGLISH makes the "a" pattern print AM/PM. The preference is read only when this
        // remember first runs, so a change to it shows up only after the screen is composed again
        // from scratch. For example, a start at 14:05 prints as "2:05 PM" in 12h mode and "14:05"
        // in 24h mode.
        SimpleDateFormat(if (com.lanmelia.client.data.local.Prefs.timeFormat12(ctx)) "h:mm a" else "HH:mm", java.util.Locale.ENGLISH)
    }

    Box(Modifier.fillMaxSize().background(OrPlayerBase)) {
        Column(Modifier.fillMaxSize()) {
            // Header com nome do canal
            Box(
                Modifier.fillMaxWidth().height(60.dp).background(orSecondBg),
                contentAlignment = Alignment.Center
            ) {
                QText(vm.channelName.uppercase(), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }

            // Loading is checked first, so a spinner hides any stale days. An error is shown only
            // when the day list is also empty.
            if (state.loading) {
                Box(Modifier.fillMaxSize(), Alignment.Center) {
                    CircularProgressIndicator(color = orFocus)
                }
            } else if (state.days.isEmpty()) {
                Box(Modifier.fillMaxSize(), Alignment.Center) {
                    QText(
                        state.error ?: "Sem programas no arquivo",
                        color = Color(0xFF9FB6C6),
                        fontSize = 18.sp
                    )
                }
            } else {
                Row(Modifier.fillMaxSize()) {
                    // Lista de dias
                    LazyColumn(
                        Modifier.width(250.dp).fillMaxHeight()
                            .background(Color(0xBF000000))
                    ) {
                        // Each entry is a timestamp in milliseconds. It is passed to Date for its
                        // label, and it is compared with selectedDay to colour the chosen day
                        // yellow.
                        items(state.days) { dayTs ->
                            val selected = dayTs == state.selectedDay
                            val color = if (selected) Color(0xFFFFC300) else Color.White
                            var label = dayFmt.format(java.util.Date(dayTs))
                            // Capitaliza só a primeira letra
                            if (label.isNotEmpty()) {
                                // Some locales give lowercase day names, so "segunda-feira 3
                                // março" becomes "Segunda-feira 3 março". The isNotEmpty check
                                // keeps label[0] from failing on an empty string.
                                label = label[0].uppercase() +
                                    label.substring(1)
                            }
                            QText(
                                label,
                                color = color, fontSize = 16.sp,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { vm.selectDay(dayTs) }
                                    .padding(horizontal = 16.dp, vertical = 14.dp)
                            )
                            // separador fino
                            Box(Modifier.fillMaxWidth().height(0.5.dp).background(Color(0x22FFFFFF)))
                        }
                    }

                    // Lista de programas do dia
                    LazyColumn(
                        Modifier.weight(1f).fillMaxHeight().padding(start = 10.dp, end = 10.dp)
                    ) {
                        // Rows are drawn from state.programs as they currently stand, and the list
                        // takes all the width left after the 250dp day column.
                        items(state.programs) { p ->
                            Column(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable { onPlay(vm.playUrl(p), p.title) }
                                    .padding(horizontal = 12.dp, vertical = 8.dp)
                            ) {
                                Row {
                                    // Start and stop are epoch milliseconds, joined as "14:05 -
                                    // 15:00" or "2:05 PM - 3:00 PM".
                                    val h = timeFmt.format(java.util.Date(p.startMs)) +
                                        " - " + timeFmt.format(java.util.Date(p.stopMs))
                                    QText(h, color = Color(0xFFF1C71B), fontSize = 15.sp)
                                    QText("  " + p.title, color = Color(0xFFE3F1FC), fontSize = 15.sp, maxLines = 1)
                                }
                                // The description line is left out entirely when it is blank, so a
                                // row without one keeps only its time and title line.
                                if (p.desc.isNotBlank()) {
                                    QText(p.desc, color = orSkyBlue, fontSize = 14.sp, fontWeight = FontWeight.Light, maxLines = 2)
                                }
                            }
                            Box(Modifier.fillMaxWidth().height(0.5.dp).background(Color(0x33FFFFFF)))
                        }
                    }
                }
            }
        }
    }
}
