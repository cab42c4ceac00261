package com.obrilix.softphone.messaging

/** A meeting as a row of the meetings list. */
data class MeetingRow(
    val code: String,
    val title: String,
    val mine: Boolean,
    val hostExt: String,
    val createdAt: Long,
    val startedAt: Long?,
    val endedAt: Long?,
    val people: Int,
    val link: String,
)
