/*
 * Holds a conversation's message list state and, when invoked, passes it with the given
 * LazyListScope to addConversationItems.
 */
package com.obrilix.softphone.messaging

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Only deleteMode is a MutableState, while messages and selectedIds are read-only State.
 */
class MessagingScreenLambda39(
    val messages: State<List<Message>>,
    val vm: MessagingViewModel,
    val conversation: Conversation,
    val onResend: Function1<Message, Unit>,
    val selectedIds: State<Set<String>>,
    val deleteMode: MutableState<Boolean>
) : Function1<LazyListScope, Any?> {
    override fun invoke(scope: LazyListScope) = addConversationItems(messages, vm, conversation, onResend, selectedIds, deleteMode, scope)
}
