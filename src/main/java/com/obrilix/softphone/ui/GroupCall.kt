package com.obrilix.softphone.ui

data class GroupCall(
    val active: Boolean,
    val ended: Boolean,
    val youAreHost: Boolean,
    val host: String,
    val participants: List<GroupParticipant>,
    val max: Int = 8,
    val endedBecause: String = "",
    val video: Boolean = false,
    val videoCodec: String = "",
) {
    val joined: Int get() = participants.count { it.state == "joined" }
    /**
     * Participants still in state "calling" count as ringing.
     */
    val ringing: Int get() = participants.count { it.state == "calling" }
    /**
     * Falls back to the raw host string when no participant has the "host" role; if several do,
     * the first wins.
     */
    val hostLabel: String get() = participants.firstOrNull { it.role == "host" }?.label ?: host
    /** The first joined participant who is talking, if anyone. */
    val speaker: GroupParticipant? get() = participants.firstOrNull { it.state == "joined" && it.talking }
    /** Room left: ringing seats count against the cap; a call not yet active counts as two joined. */
    val hasRoom: Boolean get() = (if (active) joined else 2) + ringing < max
}
