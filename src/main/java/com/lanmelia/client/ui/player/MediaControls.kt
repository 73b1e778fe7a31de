/*
 * Builds the on-screen player controls in Compose: a control bar, a track-picker dialog and a
 * next-episode panel. The bar reads position, duration and play state from a PlayerController on
 * each recomposition. It sends seeks, play toggles and zoom cycling straight back to the
 * controller. Other actions go to caller callbacks. The picker draws its rows with TrackRow and
 * closes itself after each choice by calling onDismiss right after the pick callback.
 */
package com.lanmelia.client.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.lanmelia.client.R
import com.lanmelia.client.ui.common.OrButton
import com.lanmelia.client.ui.common.PlayerCtrlBtn
import com.lanmelia.client.ui.common.QText
import com.lanmelia.client.ui.theme.orFocus
import com.lanmelia.client.ui.theme.orSkyBlue

/**
 * Truncates milliseconds to whole seconds, then splits them into hours, minutes and seconds,
 * showing hours only when nonzero. For example, 3_725_000 ms gives 3725 s, which is h=1,
 * m=125/60=2, s=5, so "1:02:05". 65_000 ms gives "01:05".
 */
fun fmtTime(ms: Long): String {
    val total = (ms / 1000)
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
}

/** Barra de mídia: progresso + [imagem título info] + botões. */
@Composable
fun MediaControlBar(
    ctrl: PlayerController,
    imageUrl: String?,
    title: String,
    subtitle: String?,
    extra: String?,
    modifier: Modifier = Modifier,
    isLive: Boolean = false,
    onBack: () -> Unit,
    onAudio: () -> Unit,
    onSubs: () -> Unit,
    onNext: (() -> Unit)? = null,
    onFavorite: (() -> Unit)? = null,
    onVideo: () -> Unit = {},
    onRecording: (() -> Unit)? = null
) {
    // The outer padding comes before clip and background, so the dark rounded backdrop sits 10dp
    // inside the given bounds. The border reuses the same shape, and the inner padding keeps
    // content off that border.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(10.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xDC000000))
            .border(1.dp, Color(0xD30589B5), RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 6.dp)
    ) {
        // Linha de progresso: tempo · slider · duração (centralizado verticalmente)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // In live mode the left label shows "LIVE" instead of the position. The slider and
            // duration label still depend only on durationMs.
            QText(
                text = if (isLive) "LIVE" else fmtTime(ctrl.positionMs),
                modifier = Modifier.width(60.dp),
                fontSize = 12.sp, fontWeight = FontWeight.Bold
            )
            val dur = ctrl.durationMs
            // The slider fraction is position over duration, clamped to 0..1. For example, 30_000
            // of 120_000 ms gives 0.25. A duration of zero or less gives 0 and also disables the
            // slider below.
            val frac = if (dur > 0) (ctrl.positionMs.toFloat() / dur).coerceIn(0f, 1f) else 0f
            // Dragging converts the fraction back using the same captured dur, so 0.5 of 120_000
            // seeks to 60_000 ms. seekTo fires on every value change during a drag, not only when
            // the drag is released.
            Slider(
                value = frac,
                onValueChange = { v -> if (dur > 0) ctrl.seekTo((v * dur).toLong()) },
                enabled = dur > 0,
                modifier = Modifier.weight(1f).padding(horizontal = 10.dp),
                colors = SliderDefaults.colors(thumbColor = orFocus, activeTrackColor = orFocus, inactiveTrackColor = Color(0x66FFFFFF), disabledActiveTrackColor = Color(0x66FFFFFF), disabledInactiveTrackColor = Color(0x33FFFFFF))
            )
            // When the duration is unknown the label is empty but keeps its 60dp width, so the
            // slider does not shift or resize.
            QText(
                text = if (dur > 0) fmtTime(dur) else "",
                modifier = Modifier.width(60.dp),
                fontSize = 12.sp, fontWeight = FontWeight.Bold,
                align = TextAlign.End
            )
        }
        // Painel de informações: imagem à esquerda + textos ao lado
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The image and its spacer are added only for a non-null URL, so the text column moves
            // to the left edge when there is none. The logo drawable shows while loading and if
            // loading fails.
            if (imageUrl != null) {
                AsyncImage(
                    model = imageUrl, contentDescription = null,
                    modifier = Modifier.size(70.dp),
                    placeholder = painterResource(R.drawable.logo),
                    error = painterResource(R.drawable.logo),
                    contentScale = ContentScale.Fit
                )
                Spacer(Modifier.width(10.dp))
            }
            // weight(1f) gives the text column all remaining width. Blank or null subtitle and
            // extra lines are skipped entirely rather than leaving empty rows.
            Column(Modifier.weight(1f)) {
                QText(title, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                if (!subtitle.isNullOrBlank()) QText(subtitle, fontSize = 15.sp, color = Color(0xFFDDDDDD), maxLines = 1)
                if (!extra.isNullOrBlank()) QText(extra, fontSize = 15.sp, color = Color(0xFFBBBBBB), lineHeight = 17.sp, maxLines = 2)
            }
        }
        // Linha de botões: rewind play forward zoom subs video audio rec back
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Rewind and forward are relative jumps of 10 seconds through seekBy. The play icon
            // reflects ctrl.playing as read in this composition.
            PlayerCtrlBtn(R.drawable.v_rewind) { ctrl.seekBy(-10_000L) }
            PlayerCtrlBtn(if (ctrl.playing) R.drawable.v_pause else R.drawable.v_play) { ctrl.togglePlay() }
            PlayerCtrlBtn(R.drawable.v_forward) { ctrl.seekBy(10_000L) }
            PlayerCtrlBtn(R.drawable.v_zoom) { ctrl.cycleZoom() }
            PlayerCtrlBtn(R.drawable.v_subtitles, onSubs)
            PlayerCtrlBtn(R.drawable.v_video, onVideo)
            PlayerCtrlBtn(R.drawable.v_audio, onAudio)
            if (onRecording != null) PlayerCtrlBtn(R.drawable.v_recording) { onRecording() }
            // Next item and favourite likewise appear only when their callbacks are given.
            if (onNext != null) PlayerCtrlBtn(R.drawable.right_arrow) { onNext() }
            if (onFavorite != null) PlayerCtrlBtn(R.drawable.fav_icon) { onFavorite() }
            // Back is always the last button, whichever optional buttons appear before it.
            PlayerCtrlBtn(R.drawable.v_back, onBack)
        }
    }
}

/** Diálogo de seleção de faixa. [title] = cabeçalho do grupo. */
@Composable
fun TrackPickerDialog(
    title: String,
    tracks: List<Track>,
    onPick: (String) -> Unit,
    onOff: (() -> Unit)? = null,
    onDismiss: () -> Unit
) {
    // Tapping outside or pressing back calls onDismiss through onDismissRequest.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .width(340.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFF353737))
                .padding(15.dp)
        ) {
            QText(title, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = orSkyBlue)
            Spacer(Modifier.height(10.dp))
            // The empty-state text appears only when there are no tracks and no "Nenhuma" option.
            // The LazyColumn is still composed below it, empty.
            if (tracks.isEmpty() && onOff == null) QText("Sem faixas disponíveis", fontSize = 14.sp, color = Color(0xFFBBBBBB))
            LazyColumn(Modifier.heightIn(max = 260.dp)) {
                // "Nenhuma" is shown as selected exactly when no track is flagged selected.
                // Choosing it calls onOff and then closes the dialog.
                if (onOff != null) item {
                    TrackRow("Nenhuma", selected = tracks.none { it.selected }) { onOff(); onDismiss() }
                }
                // Rows are keyed by track id, and LazyColumn requires keys to be unique, so two
                // tracks sharing an id would break the list. A pick passes the id, not the name,
                // to onPick.
                items(tracks, key = { it.id }) { t ->
                    TrackRow(t.name, selected = t.selected) { onPick(t.id); onDismiss() }
                }
            }
            Spacer(Modifier.height(10.dp))
            OrButton("Fechar", onDismiss, Modifier.fillMaxWidth(), height = 40.dp, primary = true)
        }
    }
}

@Composable
internal fun TrackRow(name: String, selected: Boolean, onClick: () -> Unit) {
    // The highlight background is applied before clickable and padding, so both the highlight and
    // the touch area cover the whole padded row.
    Box(
        Modifier
            .fillMaxWidth()
            .background(if (selected) orFocus else Color.Transparent, RoundedCornerShape(5.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp)
    ) { QText(name, fontSize = 15.sp) }
}

/** Painel de próximo episódio. */
@Composable
fun NextEpisodePanel(title: String, onBack: () -> Unit, onPlay: () -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier is applied first and the width is then fixed at 400dp. The frame uses
    // the same colours and border as the control bar.
    Column(
        modifier
            .width(400.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xDC000000))
            .border(1.dp, Color(0xD30589B5), RoundedCornerShape(10.dp))
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        QText("Reproduzir o próximo episódio", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        QText(title, fontSize = 14.sp, color = orSkyBlue, maxLines = 2, modifier = Modifier.padding(top = 6.dp))
        Row(Modifier.padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(15.dp)) {
            OrButton("Voltar", onBack, Modifier.width(140.dp), primary = true)
            OrButton("Reproduzir", onPlay, Modifier.width(140.dp))
        }
    }
}
