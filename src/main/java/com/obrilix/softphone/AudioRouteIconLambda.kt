package com.obrilix.softphone

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.vector.ImageVector

internal class AudioRouteIconLambda(
    val icon: ImageVector,
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, i: Int) {
        // The icon is redrawn unless the low bits of i equal 2 and the composer may skip.
        if ((i and 3) != 2 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(334359410, i, -1, "com.obrilix.softphone.AudioRouteButton.<anonymous>.<anonymous>.<anonymous> (InCallActivity.kt:1218)")
            }
            // A null content description leaves the icon undescribed, so accessibility services
            // pass over it.
            Icon(icon, null)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        composer.skipToGroupEnd()
    }
}
