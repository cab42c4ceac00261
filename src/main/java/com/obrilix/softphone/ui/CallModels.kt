/*
 * Translates each liblinphone call state into the UI's coarser CallPhase, with several library
 * states collapsing into one phase. The incoming flag only matters for states not listed, which
 * fall back to Incoming or Outgoing.
 */
package com.obrilix.softphone.ui

import org.linphone.core.Call

/** Map a liblinphone call state to the UI's coarser lifecycle phase. */
fun Call.State.toPhase(incoming: Boolean): CallPhase = when (this) {
    Call.State.IncomingReceived, Call.State.PushIncomingReceived -> CallPhase.Incoming
    Call.State.OutgoingInit, Call.State.OutgoingProgress, Call.State.OutgoingRinging,
    Call.State.OutgoingEarlyMedia -> CallPhase.Outgoing
    // Connected is still Connecting; the call becomes Active only once media streams run.
    Call.State.Connected -> CallPhase.Connecting
    Call.State.StreamsRunning -> CallPhase.Active
    Call.State.Paused, Call.State.Pausing, Call.State.PausedByRemote -> CallPhase.Held
    Call.State.End, Call.State.Released, Call.State.Error -> CallPhase.Ended
    // Renegotiation and resume states report Active, not Held.
    Call.State.Updating, Call.State.UpdatedByRemote, Call.State.Resuming -> CallPhase.Active
    Call.State.Referred -> CallPhase.Active
    else -> if (incoming) CallPhase.Incoming else CallPhase.Outgoing
}
