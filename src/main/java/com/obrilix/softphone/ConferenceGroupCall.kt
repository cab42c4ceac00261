package com.obrilix.softphone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Conference the given call, on the IO dispatcher. */
suspend fun InCallActivity.conferenceGroup(
    callId: String,
): CallControlClient.Result<CallControlClient.Conference> =
    withContext(Dispatchers.IO) { control.conference(callId) }
