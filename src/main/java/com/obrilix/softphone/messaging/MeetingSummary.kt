/*
 * Groups a meeting's start, end and duration, its attendees and a turned-away count.
 */
package com.obrilix.softphone.messaging

/**
 * Start and end may be null, and equality compares all five properties.
 */
data class MeetingSummary(
    val startedAt: Long?,
    val endedAt: Long?,
    val durationSeconds: Int,
    val attendees: List<Attendee>,
    val turnedAway: Int
)
