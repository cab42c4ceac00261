/*
 * Wraps joining a listed meeting, by its code, in a click callback.
 */
package com.obrilix.softphone.messaging

import android.content.Context

internal fun meetingJoinAction(row: MeetingRow, context: Context, model: MessagingViewModel): () -> Unit {
    return { context.joinMeeting(model, row.code) }
}
