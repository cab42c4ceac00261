/*
 * Shows a check mark beside the audio route menu row whose route equals the call's current route,
 * and nothing beside the others.
 */
package com.obrilix.softphone

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.obrilix.softphone.ui.AudioRoute
import com.obrilix.softphone.ui.CallUiState

/** The check after the current route in AudioRouteButton's menu. */
@Composable
internal fun AudioRouteSelectedCheck(callState: CallUiState, route: AudioRoute) {
    if (callState.route == route) {
        // The "Selected" content description gives accessibility services a label for the check
        // mark.
        Icon(Icons.Filled.Check, "Selected")
    }
}
