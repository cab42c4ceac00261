package com.obrilix.softphone

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.obrilix.softphone.ui.AudioRoute
import com.obrilix.softphone.ui.CallUiState

internal class AudioRouteSelectedCheck(
    val callState: CallUiState,
    val route: AudioRoute,
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, i: Int) {
        // The check is skipped only when the low bits of i equal 2 and the composer permits
        // skipping.
        if ((i and 3) != 2 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(334359410, i, -1, "com.obrilix.softphone.AudioRouteButton.<anonymous>.<anonymous>.<anonymous> (InCallActivity.kt:1219)")
            }
            // Only the active route emits the check. Other routes emit nothing, so this slot stays
            // empty rather than holding a placeholder.
            if (callState.route == route) {
                // "Selected" is what accessibility services announce for the check.
                Icon(Icons.Filled.Check, "Selected")
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        composer.skipToGroupEnd()
    }
}
