/*
 * Builds the app's Compose theme by choosing a dark or light palette from a UiThemeMode, mapping
 * part of that palette onto a Material 3 color scheme, and installing both. Material components
 * read the scheme and CpTypography through MaterialTheme. Custom code reads the full palette
 * through cpColors() or LocalCpColors, which reflect the chosen mode only inside RaltaRoTheme.
 */
package com.raltaro.android.core.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.GenericFontFamily
import androidx.compose.ui.unit.sp

// Palette values are passed in the order of the CpColors constructor.
private val DarkColors = CpColors(
    Color(0xFF0B0E11),
    Color(0xFF12171D),
    Color(0xFF1A2027),
    Color(0xFF242C36),
    Color(0xFF232A32),
    Color(0xFF1A2027),
    Color(0xFFE9EEF3),
    Color(0xFFA7B2BE),
    Color(0xFF78838F),
    Color(0xFF5A4BFF),
    Color.White,
    Color(0xFF1B1B48),
    Color(0xFFAFA6FF),
    Color(0xFFF0C674),
    Color(0xFFFF8F85),
    Color(0x66FF8F85),
    Color(0xFF9DB4CB),
    Color(0xFF12171D),
    Color(0x9E040608),
    Color(0xFF2C3642),
)

/**
 * Entries here line up by position with DarkColors, so a reordering or insertion must be applied
 * to both lists.
 */
private val LightColors = CpColors(
    Color(0xFFF4F5F7),
    Color(0xFFFFFFFF),
    Color(0xFFEAEDF1),
    Color(0xFFFFFFFF),
    Color(0xFFD9DFE6),
    Color(0xFFE6EAEF),
    Color(0xFF101418),
    Color(0xFF47525E),
    Color(0xFF5E6976),
    Color(0xFF4334E8),
    Color.White,
    Color(0xFFE4E1FF),
    Color(0xFF4334E8),
    Color(0xFF8A5A00),
    Color(0xFFB3261E),
    Color(0x66B3261E),
    Color(0xFF31526E),
    Color(0xFFFFFFFF),
    Color(0x52101418),
    Color(0xFFFFFFFF),
)

/**
 * Outside RaltaRoTheme this falls back to the dark palette rather than failing. Being static, a
 * new palette recomposes the whole subtree, which only happens when the mode changes.
 */
val LocalCpColors: ProvidableCompositionLocal<CpColors> = staticCompositionLocalOf { DarkColors }

/**
 * None of the CpTypography styles sets a font family, so fixed-width text only appears where
 * callers apply CpMono themselves.
 */
val CpMono: GenericFontFamily = FontFamily.Monospace

/**
 * Only these eleven roles are overridden; other roles such as displayLarge or headlineMedium keep
 * Material 3 defaults.
 */
private val CpTypography = Typography(
    headlineLarge = TextStyle(fontSize = 27.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.5).sp),
    headlineSmall = TextStyle(fontSize = 25.sp, fontWeight = FontWeight.Bold),
    titleLarge = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold),
    titleMedium = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
    titleSmall = TextStyle(fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold),
    bodyLarge = TextStyle(fontSize = 16.sp),
    bodyMedium = TextStyle(fontSize = 15.sp),
    bodySmall = TextStyle(fontSize = 14.5.sp),
    labelLarge = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Medium),
    labelMedium = TextStyle(fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold),
    labelSmall = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Bold),
)

/** Access the current CpColors palette anywhere inside the theme. */
@Composable
fun cpColors(): CpColors = LocalCpColors.current

/**
 * Because the default mode is DARK, callers that pass nothing get the dark palette whatever the
 * device setting is.
 */
@Composable
fun RaltaRoTheme(
    mode: UiThemeMode = UiThemeMode.DARK,
    content: @Composable () -> Unit,
) {
    // For SYSTEM, isSystemInDarkTheme is read during composition, so the theme follows the device
    // setting when that changes.
    val dark = when (mode) {
        UiThemeMode.SYSTEM -> isSystemInDarkTheme()
        UiThemeMode.LIGHT -> false
        UiThemeMode.DARK -> true
    }
    // One flag picks both the palette and the Material builder, so the two can never disagree.
    val cp = if (dark) DarkColors else LightColors
    // Both branches map the same fields. Material roles not listed here, such as secondary or
    // tertiary, take the builder's own dark or light defaults rather than palette colors.
    val scheme: ColorScheme = if (dark) {
        darkColorScheme(
            primary = cp.accent,
            onPrimary = cp.accentInk,
            background = cp.bg,
            onBackground = cp.fg,
            surface = cp.surface,
            onSurface = cp.fg,
            surfaceVariant = cp.surface2,
            onSurfaceVariant = cp.fg2,
            error = cp.danger,
            outline = cp.line,
        )
    } else {
        lightColorScheme(
            primary = cp.accent,
            onPrimary = cp.accentInk,
            background = cp.bg,
            onBackground = cp.fg,
            surface = cp.surface,
            onSurface = cp.fg,
            surfaceVariant = cp.surface2,
            onSurfaceVariant = cp.fg2,
            error = cp.danger,
            outline = cp.line,
        )
    }
    // The palette is provided outside MaterialTheme, so content sees both the palette and the
    // scheme.
    CompositionLocalProvider(LocalCpColors provides cp) {
        MaterialTheme(colorScheme = scheme, typography = CpTypography, content = content)
    }
}
