package com.obrilix.softphone

import com.obrilix.softphone.ui.GroupCall
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Add a person to the call you're in, on the IO dispatcher. */
suspend fun InCallActivity.addPerson(
    callId: String, number: String, withVideo: Boolean,
): CallControlClient.Result<GroupCall?> =
    withContext(Dispatchers.IO) { control.add(callId, number, withVideo) }
