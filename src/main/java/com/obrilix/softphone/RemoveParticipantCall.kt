/*
 * Asks the activity's control client to remove one participant, identified by its id, from the
 * call with the given callId. Returns the client's Result, which may carry an updated GroupCall or
 * null.
 */
package com.obrilix.softphone

import com.obrilix.softphone.ui.GroupCall
import com.obrilix.softphone.ui.GroupParticipant

// =====================================================================
//  Call control — removing a participant.
// =====================================================================
private class RemoveParticipantCall(
    private val activity: InCallActivity,
    private val callId: String,
    private val participant: GroupParticipant,
) {

    suspend fun run(): CallControlClient.Result<GroupCall?> {
        return activity.control.remove(callId, participant.id)
    }
}
