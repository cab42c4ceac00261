package com.obrilix.softphone.messaging

/** Directory entry for a contact. */
data class Contact(
    val extension: String,
    val name: String,
    val kind: String,
    val presence: String,
    val onCall: Boolean,
    val messagingEnabled: Boolean,
    val isMe: Boolean,
    /** "Last seen" time; null when unknown. */
    val lastSeen: Long? = null,
)
