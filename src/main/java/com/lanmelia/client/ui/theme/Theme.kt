/*
 * Sets the app's single Material 3 look: a fixed dark color scheme and a Quicksand type scale,
 * both applied by AltaClientTheme. The scheme draws on part of the palette, while the rest of the
 * colors and the lower-case aliases are plain top-level values that screens can read directly. The
 * typography copies each default Material style and changes only its font family.
 */
package com.lanmelia.client.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import com.lanmelia.client.R

// Alta's palette.
val OrBg = Color(0xFF1E2026)          // overall background
/**
 * Palette values that are not placed in DarkColors below reach the UI only where code reads them
 * directly.
 */
val OrSecondBg = Color(0xFF015A65)
val OrFocus = Color(0xFF0397A3)
val OrLiteGray = Color(0xFF969697)
val OrSkyBlue = Color(0xFFC9E9F8)
val OrHighlight = Color(0xFF40C4FF)
val OrCatText = Color(0xFFF4F3F0)
val OrPlayerBase = Color(0xFF06253E)
val OrBtnRed = Color(0xFF730828)
val OrBtnGreen = Color(0xFF1B5E20)
/**
 * In this ARGB literal the alpha byte is 0x97, not 0xFF, so it is black drawn partly transparent
 * over whatever lies beneath.
 */
val OrHeader = Color(0x97000000)

// ---- Font setup ------------------------------------------------------------
// Quicksand font family (Light/Regular/Medium/Bold) loaded from local font resources.
val Quicksand = FontFamily(
    Font(R.font.quicksand_light, FontWeight.Light),
    Font(R.font.quicksand_regular, FontWeight.Normal),
    Font(R.font.quicksand_medium, FontWeight.Medium),
    Font(R.font.quicksand_bold, FontWeight.Bold),
)
// Lower-case names the screens import; declared after the originals, which they copy at start.
// Their getters get other JVM names, as getOrBg() and the rest are the originals'.
@get:JvmName("orBg") val orBg = OrBg
@get:JvmName("orSecondBg") val orSecondBg = OrSecondBg
@get:JvmName("orFocus") val orFocus = OrFocus
@get:JvmName("orLiteGray") val orLiteGray = OrLiteGray
@get:JvmName("orSkyBlue") val orSkyBlue = OrSkyBlue
@get:JvmName("orHighlight") val orHighlight = OrHighlight
@get:JvmName("quicksand") val quicksand = Quicksand

/**
 * Any color role not named here keeps the darkColorScheme default. The surface is set darker than
 * the background.
 */
private val DarkColors = darkColorScheme(
    primary = OrFocus,
    onPrimary = Color.White,
    secondary = OrSkyBlue,
    secondaryContainer = OrSecondBg,
    onSecondaryContainer = OrSkyBlue,
    background = OrBg,
    onBackground = Color.White,
    surface = Color(0xFF0B0B0D),
    onSurface = Color.White,
    surfaceVariant = Color(0xFF15181E),
    onSurfaceVariant = OrLiteGray,
    error = Color(0xFFFF5252)
)

// Start from Material 3's default text styles, then swap every style's font family to Quicksand.
private val base = Typography()

/**
 * Sizes, weights and line heights stay at Material's defaults. Each style's weight then picks the
 * matching face from the Quicksand family, so a Medium-weight style resolves to quicksand_medium.
 */
private val QuicksandTypography = Typography(
    displayLarge = base.displayLarge.withQuicksand(),
    displayMedium = base.displayMedium.withQuicksand(),
    displaySmall = base.displaySmall.withQuicksand(),
    headlineLarge = base.headlineLarge.withQuicksand(),
    headlineMedium = base.headlineMedium.withQuicksand(),
    headlineSmall = base.headlineSmall.withQuicksand(),
    titleLarge = base.titleLarge.withQuicksand(),
    titleMedium = base.titleMedium.withQuicksand(),
    titleSmall = base.titleSmall.withQuicksand(),
    bodyLarge = base.bodyLarge.withQuicksand(),
    bodyMedium = base.bodyMedium.withQuicksand(),
    bodySmall = base.bodySmall.withQuicksand(),
    labelLarge = base.labelLarge.withQuicksand(),
    labelMedium = base.labelMedium.withQuicksand(),
    labelSmall = base.labelSmall.withQuicksand(),
)

/**
 * copy leaves every other field of the style unchanged.
 */
private fun TextStyle.withQuicksand(): TextStyle = copy(fontFamily = Quicksand)

/**
 * Wrap screen content in this so that descendants reading MaterialTheme.colorScheme or
 * MaterialTheme.typography get the values above.
 */
@Composable
fun AltaClientTheme(content: @Composable () -> Unit) {
    // The dark scheme is passed unconditionally, so the system light or dark setting never changes
    // it.
    MaterialTheme(
        colorScheme = DarkColors,
        typography = QuicksandTypography,
        content = content
    )
}
