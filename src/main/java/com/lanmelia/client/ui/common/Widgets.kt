package com.lanmelia.client.ui.common

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lanmelia.client.R
import com.lanmelia.client.data.local.Prefs
import com.lanmelia.client.ui.theme.OrBg
import com.lanmelia.client.ui.theme.OrBtnRed
import com.lanmelia.client.ui.theme.OrFocus
import com.lanmelia.client.ui.theme.OrLiteGray
import com.lanmelia.client.ui.theme.OrSecondBg
import com.lanmelia.client.ui.theme.Quicksand
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Text in Quicksand, white unless told. Callers name four parameters two ways; each second name
 * (size, weight, align, lineH) defaults to the first, so either one sets it.
 */
@Composable
fun QText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.White,
    fontSize: TextUnit = 16.sp,
    fontWeight: FontWeight? = null,
    maxLines: Int = Int.MAX_VALUE,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    italic: Boolean = false,
    size: TextUnit = fontSize,
    weight: FontWeight? = fontWeight,
    align: TextAlign? = textAlign,
    lineH: TextUnit = lineHeight,
) = Text(
    text, modifier, color, size, if (italic) FontStyle.Italic else null, weight, Quicksand,
    textAlign = align, lineHeight = lineH, overflow = TextOverflow.Ellipsis, maxLines = maxLines,
)

/**
 * The app's TV button: takes D-pad focus and shows the focus ring. [height] is its least height,
 * which callers also name [width] or [minHeight]. [selected] and [primary] fill it with the accent,
 * [danger] (also named [cancel]) with the red.
 */
@Composable
fun OrButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = 48.dp,
    fontSize: TextUnit = 16.sp,
    selected: Boolean = false,
    danger: Boolean = false,
    primary: Boolean = false,
    fontWeight: FontWeight? = null,
    cancel: Boolean = danger,
    width: Dp = height,
    minHeight: Dp = width,
) {
    val shape = RoundedCornerShape(8.dp)
    val bg = if (cancel) OrBtnRed else if (selected || primary) OrFocus else OrSecondBg
    Box(
        modifier.heightIn(min = minHeight).tvFocus(shape, 1.04f).clip(shape).background(bg)
            .clickable(onClick = onClick).padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) { QText(text, fontSize = fontSize, fontWeight = fontWeight ?: FontWeight.Medium, maxLines = 1) }
}

/** Single-line text field with the focus ring; [hint] shows while it is empty. */
@Composable
fun OrEditText(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    hint: String = "",
    height: Dp = 48.dp,
    fontSize: TextUnit = 18.sp,
    textColor: Color = Color.White,
) = BasicTextField(
    value, onValueChange,
    modifier.height(height).tvFocus(RoundedCornerShape(8.dp), 1f).clip(RoundedCornerShape(8.dp)).background(OrBg),
    textStyle = TextStyle(color = textColor, fontSize = fontSize, fontFamily = Quicksand),
    singleLine = true,
    cursorBrush = SolidColor(textColor),
    decorationBox = { field ->
        Box(Modifier.padding(horizontal = 12.dp), contentAlignment = Alignment.CenterStart) {
            if (value.isEmpty()) QText(hint, color = OrLiteGray, fontSize = fontSize, maxLines = 1)
            field()
        }
    },
)

/** Focusable round image button of [size], the icon inset by [padding]. */
@Composable
fun IconBtn(@DrawableRes icon: Int, size: Dp, onClick: () -> Unit, modifier: Modifier = Modifier, padding: Dp = 6.dp) =
    Image(
        painterResource(icon), null,
        modifier.size(size).tvFocus(CircleShape, 1.1f).clip(CircleShape).clickable(onClick = onClick).padding(padding),
    )

/** A button of the player's media bar. */
@Composable
fun PlayerCtrlBtn(@DrawableRes icon: Int, onClick: () -> Unit) = IconBtn(icon, 48.dp, onClick, padding = 8.dp)

/** Full-screen background picture. */
@Composable
fun Bg2() = Image(painterResource(R.drawable.bg2), null, Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)

/**
 * Network image with the logo as placeholder (also when the url is null or fails). [imageScale]
 * (also named [localFraction]) shrinks the picture inside its box, as for channel logos.
 */
@Composable
fun PosterImage(
    url: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    alpha: Float = 1f,
    imageScale: Float = 1f,
    localFraction: Float = imageScale,
) {
    val logo = painterResource(R.drawable.logo)
    AsyncImage(
        url, null, modifier.graphicsLayer { scaleX = localFraction; scaleY = localFraction },
        placeholder = logo, error = logo, contentScale = contentScale, alpha = alpha,
    )
}

/** Dims the screen with a spinner and [text] while something loads. */
@Composable
fun LoadingOverlay(text: String) =
    Box(Modifier.fillMaxSize().background(Color(0xB3000000)), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(color = OrFocus)
            QText(text, Modifier.padding(top = 14.dp), fontSize = 18.sp)
        }
    }

/** (time, date) of now, checked every second; [Prefs.timeFormat12] picks a 12 or 24 hour time. */
@Composable
fun rememberClock(): Pair<String, String> {
    val ctx = LocalContext.current
    fun now() = Date().let {
        SimpleDateFormat(if (Prefs.timeFormat12(ctx)) "h:mm a" else "HH:mm", Locale.ENGLISH).format(it) to
            SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(it)
    }
    // Pairs compare by value, so the callers recompose only when the text changes.
    var clock by remember { mutableStateOf(now()) }
    LaunchedEffect(Unit) { while (true) { delay(1_000); clock = now() } }
    return clock
}
