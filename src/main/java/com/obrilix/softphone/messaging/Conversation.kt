package com.obrilix.softphone.messaging

/** A conversation as listed in the chats screen. */
data class Conversation(
    val id: Long,
    val type: String,
    val title: String?,
    val peer: String?,
    val lastBody: String?,
    val lastKind: String?,
    val lastSender: String?,
    val lastAt: Long?,
    val unread: Int,
    val myPinned: Boolean,
    val myMuted: Boolean,
    val myRole: String = "member",  // my role in the conversation
)
