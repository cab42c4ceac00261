package com.obrilix.softphone.messaging

import androidx.compose.runtime.Composable

private class ContactItemContent(
    private val items: List<Contact>,
    private val vm: MessagingViewModel,
) : @Composable androidx.compose.foundation.lazy.LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        // index must lie within items, or this throws IndexOutOfBoundsException.
        val c = items[index]
        // Tapping adds the contact by its extension.
        ContactRow(contact = c, onClick = { vm.addMember(c.extension) })
    }
}
