package com.obrilix.softphone.messaging

import androidx.compose.runtime.Composable

/** The Chats tab: the conversation list, or the open thread. */
@Composable
fun MessagingRoot(vm: MessagingViewModel, onDial: (String) -> Unit) {
    // TODO(#9): list, thread, composer and long-press menu.
}
