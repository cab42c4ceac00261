package com.obrilix.softphone.ui

import com.obrilix.softphone.media.AecChoice
import com.obrilix.softphone.media.MediaEvents
import com.obrilix.softphone.media.MediaSnapshot

/** What the Diagnostics sheet can see + control. */
class DiagSource(
    val snapshot: () -> MediaSnapshot,
    val events: () -> List<MediaEvents.Event>,
    val aec: () -> AecChoice,
    val setAec: (AecChoice) -> Unit,
)
