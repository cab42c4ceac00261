package com.obrilix.softphone.messaging

import androidx.compose.runtime.Composable

/** One message bubble in the thread. */
@Composable
fun MessageItem(
    vm: MessagingViewModel,
    m: Message,
    myExt: String,
    showSender: Boolean,
    onDial: (String) -> Unit,
    onLongClick: () -> Unit,
) {
    // TODO(#9): the bubble (sender, reply, body, attachments, voice note, reactions, ticks).
}
