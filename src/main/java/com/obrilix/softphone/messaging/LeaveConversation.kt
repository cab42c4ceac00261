package com.obrilix.softphone.messaging

/** Closes the conversation, then reports completion. */
private fun MessagingViewModel.leaveConversation(onDone: () -> Unit) {
    // Closing runs first, so onDone sees the conversation already closed.
    closeConversation()
    onDone()
}
