package com.obrilix.softphone.messaging

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember

// Item content of the conversation list: one row per conversation, opening it on click.
@Composable
fun LazyItemScope.ConversationListItem(
    items: List<Conversation>,
    vm: MessagingViewModel,
    myExt: State<String>,
    index: Int,
) {
    // index must lie within items, or this throws.
    val conversation = items[index]
    // Read so a direct chat's title follows the contacts, whenever they arrive.
    vm.contacts.collectAsState().value
    val title = titleOf(vm, conversation)
    val ext = myExt.value
    // Keyed on vm and conversation, so the same click handler is kept across recompositions
    // until either one changes.
    val onClick: () -> Unit = remember(vm, conversation) { { vm.openConversation(conversation) } }
    ConversationRow(vm, conversation, title, ext, onClick)
}
