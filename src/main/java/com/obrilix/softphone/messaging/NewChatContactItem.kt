package com.obrilix.softphone.messaging

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class NewChatContactItem(
    private val items: List<Contact>,
    private val onPick: (Contact) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val c = items[index]
        ContactRow(contact = c, onClick = { onPick(c) })
    }
}
