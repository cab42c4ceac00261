/*
 * Draws one route's name for the audio route menu, emphasizing the row of the call's current
 * route.
 */
package com.obrilix.softphone

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.obrilix.softphone.ui.AudioRoute
import com.obrilix.softphone.ui.CallUiState

/** The route's name in AudioRouteButton's menu. */
@Composable
internal fun AudioRouteNameText(name: String, callState: CallUiState, route: AudioRoute) {
    // Semi-bold only when this route equals callState.route; every other row stays at normal
    // weight.
    Text(name, fontWeight = if (callState.route == route) FontWeight.SemiBold else FontWeight.Normal)
}
