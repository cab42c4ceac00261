package com.obrilix.softphone.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// Crafted-dark palette design tokens.

object UcColors {
    // ── Surfaces ──────────────────────────────────────────────────────────
    val Surface = Color(0xFF0B1220)
    /**
     * Surface, SurfaceRaised and SurfaceOverlay get lighter in that order and back the scheme's
     * background, surface and surfaceVariant roles.
     */
    val SurfaceRaised = Color(0xFF121C2E)
    val SurfaceOverlay = Color(0xFF172338)
    val SurfaceBorder = Color(0xFF22314C)
    val SurfaceInput = Color(0xFF0E1728)

    // ── Brand family ──────────────────────────────────────────────────────
    val Brand = Color(0xFF6D5EF1)
    /**
     * Also the scheme's secondary colour and the start of brandGradient.
     */
    val BrandLight = Color(0xFFA855F7)
    val BrandSoft = Color(0xFFC4B5FD)
    val BrandDark = Color(0xFF5B4DE0)
    val BrandFaint = Color(0x336D5EF1)       // Brand at 20% alpha

    // ── Accents and text ──────────────────────────────────────────────────
    val Gold = Color(0xFFE4BE6C)
    val Blue = Color(0xFF3B82F6)
    val Green = Color(0xFF22C55E)
    val Red = Color(0xFFEF4444)
    val Amber = Color(0xFFF59E0B)
    val Ink = Color(0xFFE8EEFC)
    val InkDim = Color(0xFF9AA8C7)
    val InkFaint = Color(0xFF5E6D8C)

    // ── Translucent / glass layers ────────────────────────────────────────
    val GreenFaint = Color(0x1F22C55E)       // Green at 12% alpha
    val RedFaint = Color(0x1FEF4444)         // Red at 12% alpha
    val ScrimBlack = Color(0x59000000)
    /**
     * SurfaceOverlay's RGB at alpha 0x9E, 158/255 or about 62%, so layers behind still show.
     */
    val Glass = Color(0x9E172338)
    val GlassOnVideo = Color(0x6B0A0E18)
    /**
     * White at 0x1A, 0x24 and 0x12 alpha, about 10%, 14% and 7%; the final tint depends on the
     * layer beneath.
     */
    val GlassLine = Color(0x1AFFFFFF)
    val GlassButton = Color(0x24FFFFFF)
    val GlassButtonSoft = Color(0x12FFFFFF)

    // ── Gradients ─────────────────────────────────────────────────────────
    /** Brand fill — linear gradient from BrandLight to Brand. */
    val brandGradient: Brush
        get() = Brush.linearGradient(listOf(BrandLight, Brand))

    /**
     * Background glow — radial gradient from 0xFF2E2670 through 0xFF151A3A
     * to [Surface].
     */
    val callGlow: Brush
        get() = Brush.radialGradient(
            colorStops = *arrayOf(
                0.0f to Color(0xFF2E2670),
                0.45f to Color(0xFF151A3A),
                1.0f to Surface,
            ),
        )
}
