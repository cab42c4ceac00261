package com.obrilix.softphone

import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.compose.ui.graphics.toArgb
import com.obrilix.softphone.ui.theme.UcColors

/**
 * Draws the call screen edge to edge under dark system bars with light icons, so the bars take
 * the call screen's colour over a lock screen too; the screens pad themselves for the insets.
 */
internal fun InCallActivity.paintSystemBars() {
    enableEdgeToEdge(
        statusBarStyle = SystemBarStyle.dark(UcColors.surface.toArgb()),
        navigationBarStyle = SystemBarStyle.dark(UcColors.surface.toArgb()),
    )
}
