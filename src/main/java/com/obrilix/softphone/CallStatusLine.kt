package com.obrilix.softphone

import com.obrilix.softphone.ui.CallPhase
import com.obrilix.softphone.ui.CallUiState

/**
 * What the call is doing, in a few words, for the line under the party's name. A call that is
 * simply running gives a blank line, which callers replace with their own text.
 */
fun statusLine(state: CallUiState): String = when (state.phase) {
    CallPhase.Incoming -> "Incoming call"
    CallPhase.Outgoing -> "Calling…"
    CallPhase.Connecting -> "Connecting…"
    CallPhase.Held -> "On hold"
    CallPhase.Ended -> state.endReason.ifBlank { "Call ended" }
    // Our camera stopped for a weak network; audio goes on.
    else -> if (state.videoNetPaused) "Video paused: weak network" else ""
}
