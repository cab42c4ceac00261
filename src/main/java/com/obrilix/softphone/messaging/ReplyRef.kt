/*
 * Holds the id, sender and body of a referenced message.
 */
package com.obrilix.softphone.messaging

data class ReplyRef(val id: Long, val sender: String, val body: String)
