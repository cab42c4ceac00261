/*
 * Edits the given message, or else sends a new one, then puts the server's result into the list
 * and refreshes conversations.
 */
package com.obrilix.softphone.messaging

fun MessagingViewModel.send(edit: Message?, body: String, conv: Conversation, kind: String, attachmentIds: List<Long>, reply: Message?) {
        if (edit != null) {
            val m = client.edit(edit.id, body)
            messages.value = messages.value.map { if (it.id == m.id) m else it }
        } else {
            val m = client.send(conv.id, body, kind, attachmentIds, reply?.id)
            // The id check avoids a duplicate if message.created already added it.
            if (messages.value.none { it.id == m.id }) messages.value = messages.value + m
        }
        refreshConversations()
    }
