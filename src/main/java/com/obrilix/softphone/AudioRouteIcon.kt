package com.obrilix.softphone

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

/** The route's icon in AudioRouteButton's menu. */
@Composable
internal fun AudioRouteIcon(icon: ImageVector) {
    // A null content description leaves the icon undescribed, so accessibility services
    // pass over it.
    Icon(icon, null)
}
