/*
 * Holds one message with its attachments, reactions and optional reply reference; editedAt,
 * deletedAt, meta and replyTo may be null.
 */
package com.obrilix.softphone.messaging

/**
 * As a data class, equality compares every field including the lists, and reactions and replyTo
 * can be omitted by callers.
 */
data class Message(
    val id: Long,
    val conversationId: Long,
    val sender: String,
    val kind: String,
    val body: String,
    val createdAt: Long,
    val editedAt: Long?,
    val deletedAt: Long?,
    val deliveredAll: Boolean,
    val readAll: Boolean,
    val attachments: List<Attachment>,
    val meta: String?,
    val reactions: List<Reaction> = emptyList(),
    val replyTo: ReplyRef? = null,
)
