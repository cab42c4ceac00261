/*
 * Renders one thread message, with a day separator before it when it begins a new day.
 */
package com.obrilix.softphone.messaging

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Composable
fun LazyItemScope.ThreadMessageItem(
    items: List<Message>,
    vm: MessagingViewModel,
    conv: Conversation,
    onDial: Function1<String, Unit>,
    messages: State<List<Message>>,
    myExt: State<String>,
    menuFor: MutableState<Message?>,
    index: Int,
) {
    val m = items[index]
    // The previous message comes from messages, not items, so both lists must index alike; index 0
    // always gets a separator.
    if (index == 0 || !sameDay(messages.value[index - 1].createdAt, m.createdAt)) {
        DaySeparator(fmtDay(m.createdAt))
    }
    // Long press sets menuFor only for messages that are not deleted and not of kind call.
    MessageItem(
        vm = vm, m = m, myExt = myExt.value, showSender = conv.type != "direct",
        onDial = onDial,
        onLongClick = { if (m.deletedAt == null && m.kind != "call") menuFor.value = m },
    )
}
