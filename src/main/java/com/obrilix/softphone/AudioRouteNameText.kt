package com.obrilix.softphone

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.text.font.FontWeight
import com.obrilix.softphone.ui.AudioRoute
import com.obrilix.softphone.ui.CallUiState

internal class AudioRouteNameText(
    val name: String,
    val callState: CallUiState,
    val route: AudioRoute,
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, i: Int) {
        // The body runs unless the low two bits of i equal 2 and the composer is currently allowed
        // to skip.
        if ((i and 3) != 2 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(334359410, i, -1, "com.obrilix.softphone.AudioRouteButton.<anonymous>.<anonymous>.<anonymous> (InCallActivity.kt:1217)")
            }
            // Only the route equal to the state's current route is SemiBold. Every other route
            // renders Normal.
            Text(name, fontWeight = if (callState.route == route) FontWeight.SemiBold else FontWeight.Normal)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        composer.skipToGroupEnd()
    }
}
