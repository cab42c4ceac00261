package com.obrilix.softphone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrilix.softphone.media.Tier
import com.obrilix.softphone.ui.theme.UcColors

/**
 * The connection-quality pill of the call screen: a dot in the tier's colour and its label. A tap
 * opens the call diagnostics. [onVideo] draws it in the glass tokens used over the video stream.
 */
@Composable
fun QualityChip(
    tier: Tier?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onVideo: Boolean = false,
) {
    val dot = when (tier) {
        Tier.EXCELLENT, Tier.GOOD -> UcColors.green
        Tier.MODERATE -> UcColors.amber
        Tier.POOR, Tier.CRITICAL -> UcColors.red
        // No tier yet: the call has not been measured.
        null -> UcColors.inkFaint
    }
    Row(
        modifier
            .clip(CircleShape)
            .background(if (onVideo) UcColors.glassOnVideo else UcColors.surfaceOverlay)
            .border(1.dp, if (onVideo) UcColors.glassLine else UcColors.surfaceBorder, CircleShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(dot))
        Spacer(Modifier.width(6.dp))
        Text(
            tier?.label ?: "Measuring…",
            color = if (onVideo) Color.White else UcColors.ink,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
