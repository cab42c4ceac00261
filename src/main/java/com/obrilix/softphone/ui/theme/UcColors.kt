package com.obrilix.softphone.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// Crafted-dark palette design tokens.

object UcColors {
    // ── Surfaces ──────────────────────────────────────────────────────────
    val surface = Color(0xFF0B1220)
    /**
     * surface, surfaceRaised and surfaceOverlay get lighter in that order and back the scheme's
     * background, surface and surfaceVariant roles.
     */
    val surfaceRaised = Color(0xFF121C2E)
    val surfaceOverlay = Color(0xFF172338)
    val surfaceBorder = Color(0xFF22314C)
    val surfaceInput = Color(0xFF0E1728)

    // ── Brand family ──────────────────────────────────────────────────────
    val brand = Color(0xFF6D5EF1)
    /**
     * Also the scheme's secondary colour and the start of brandGradient.
     */
    val brandLight = Color(0xFFA855F7)
    val brandSoft = Color(0xFFC4B5FD)
    val brandDark = Color(0xFF5B4DE0)
    val brandFaint = Color(0x336D5EF1)       // Brand at 20% alpha

    // ── Accents and text ──────────────────────────────────────────────────
    val gold = Color(0xFFE4BE6C)
    val blue = Color(0xFF3B82F6)
    val green = Color(0xFF22C55E)
    val red = Color(0xFFEF4444)
    val amber = Color(0xFFF59E0B)
    val ink = Color(0xFFE8EEFC)
    val inkDim = Color(0xFF9AA8C7)
    val inkFaint = Color(0xFF5E6D8C)

    // ── Translucent / glass layers ────────────────────────────────────────
    val greenFaint = Color(0x1F22C55E)       // Green at 12% alpha
    val redFaint = Color(0x1FEF4444)         // Red at 12% alpha
    val scrimBlack = Color(0x59000000)
    /**
     * surfaceOverlay's RGB at alpha 0x9E, 158/255 or about 62%, so layers behind still show.
     */
    val glass = Color(0x9E172338)
    val glassOnVideo = Color(0x6B0A0E18)
    /**
     * White at 0x1A, 0x24 and 0x12 alpha, about 10%, 14% and 7%; the final tint depends on the
     * layer beneath.
     */
    val glassLine = Color(0x1AFFFFFF)
    val glassButton = Color(0x24FFFFFF)
    val glassButtonSoft = Color(0x12FFFFFF)

    // ── Gradients ─────────────────────────────────────────────────────────
    /** Brand fill — linear gradient from brandLight to brand. */
    val brandGradient: Brush
        get() = Brush.linearGradient(listOf(brandLight, brand))

    /**
     * Background glow — radial gradient from 0xFF2E2670 through 0xFF151A3A
     * to [surface].
     */
    val callGlow: Brush
        get() = Brush.radialGradient(
            colorStops = *arrayOf(
                0.0f to Color(0xFF2E2670),
                0.45f to Color(0xFF151A3A),
                1.0f to surface,
            ),
        )
}
