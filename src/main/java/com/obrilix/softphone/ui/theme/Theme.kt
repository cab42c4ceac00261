package com.obrilix.softphone.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Dark-only app theme: a single dark colour scheme driven by [UcColors] tokens.
// [isSystemInDarkTheme] is read but does not switch palettes.

private val UcDarkScheme = darkColorScheme(
    primary = UcColors.brand,
    onPrimary = UcColors.ink,
    secondary = UcColors.brandLight,
    background = UcColors.surface,
    onBackground = UcColors.ink,
    surface = UcColors.surfaceRaised,
    onSurface = UcColors.ink,
    surfaceVariant = UcColors.surfaceOverlay,
    error = UcColors.red,
    outline = UcColors.surfaceBorder,
)

// Rounded shape language, from 10dp on the smallest to 28dp on the largest.
private val UcShapes = Shapes(
    extraSmall = RoundedCornerShape(10.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

// Default font family with fixed sizes for body and small label text.
private val UcTypography: Typography = Typography(
    bodyLarge = TextStyle(fontFamily = FontFamily.Default, fontSize = 16.sp),
    bodyMedium = TextStyle(fontFamily = FontFamily.Default, fontSize = 14.sp),
    labelSmall = TextStyle(fontFamily = FontFamily.Default, fontSize = 11.sp),
)

/**
 * Always applies the dark scheme, so the app looks the same whether the device is in light or dark
 * mode.
 */
@Composable
fun UcDialerTheme(content: @Composable () -> Unit) {
    // The palette is dark-only; the result is not used.
    @Suppress("UNUSED_VARIABLE")
    val systemDark = isSystemInDarkTheme()

    // Roles left out of UcDarkScheme and UcTypography, such as tertiary or titleLarge, keep the
    // Material 3 dark and default values rather than UcColors tokens.
    MaterialTheme(
        colorScheme = UcDarkScheme,
        shapes = UcShapes,
        typography = UcTypography,
        content = content,
    )
}
