/*
 * Carries a messaging screen's list state and, when invoked, hands it with the given LazyListScope
 * to addMessagingListItems.
 */
package com.obrilix.softphone.messaging

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Boolean and String fields are fixed at construction, but State fields stay references, so later
 * reads see their current values.
 */
class MessagingScreenLambda16(
    val loadingOlder: Boolean,
    val ready: Boolean,
    val convKey: String,
    val conversation: Conversation,
    val vm: MessagingViewModel,
    val contactSheetOpen: MutableState<Boolean>,
    val tempAttachments: State<List<AttachedFile>>,
    val deleteMode: State<Boolean>,
    val leadFormMatch: MutableState<ContactMatch?>,
    val contactFormMatch: MutableState<ContactMatch?>
) : Function1<LazyListScope, Any?> {
    override fun invoke(scope: LazyListScope) = addMessagingListItems(loadingOlder, ready, convKey, conversation, vm, contactSheetOpen, tempAttachments, deleteMode, leadFormMatch, contactFormMatch, scope)
}
