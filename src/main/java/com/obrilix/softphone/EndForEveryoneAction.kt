package com.obrilix.softphone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Ends the call for everyone when a call id is known, then hangs up the local
 * SIP leg and finishes the activity.
 */
suspend fun InCallActivity.endForEveryone(callId: String?) {
    // A null id skips the server request; the local hangup and finish still run.
    if (callId != null) withContext(Dispatchers.IO) { control.endForEveryone(callId) }
    service?.sip?.hangup()
    finish()
}
