package com.obrilix.softphone.messaging

// Marking read is best effort; failures are ignored.
private fun MessagingViewModel.onSocketMarkRead(conversation: Conversation, message: Message) {
    // The result is discarded, so a failed mark shows no error.
    runCatching { client.markRead(conversation.id, message.id) }
}
