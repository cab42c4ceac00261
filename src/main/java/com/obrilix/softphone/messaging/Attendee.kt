package com.obrilix.softphone.messaging

/** One row of an attendance roster: who joined, when, and for how many seconds. */
data class Attendee(
    val name: String,
    val ext: String?,
    val role: String,
    val firstJoined: Long,
    val lastLeft: Long?,
    val seconds: Int,
    val stillIn: Boolean,
)
