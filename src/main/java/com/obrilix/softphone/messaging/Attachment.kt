package com.obrilix.softphone.messaging

/** One attachment on a message: filename, content type and byte size. */
data class Attachment(
    val id: Long,
    val filename: String,
    val mime: String,
    val size: Long,
    val kind: String,
)
