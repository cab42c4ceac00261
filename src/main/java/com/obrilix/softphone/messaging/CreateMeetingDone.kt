/*
 * Hands the created meeting row to the completion callback unchanged.
 */
package com.obrilix.softphone.messaging

internal fun createMeetingDone(onDone: (MeetingRow) -> Unit, m: MeetingRow) {
    onDone(m)
}
