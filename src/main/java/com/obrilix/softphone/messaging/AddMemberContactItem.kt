/*
 * Shows items[index] as a contact row; tapping the row calls vm.addMember with that contact's
 * extension.
 */
package com.obrilix.softphone.messaging

import androidx.compose.runtime.Composable

@Composable
internal fun androidx.compose.foundation.lazy.LazyItemScope.AddMemberContactItem(
    items: List<Contact>,
    vm: MessagingViewModel,
    index: Int,
) {
    // An index outside items throws IndexOutOfBoundsException.
    val c = items[index]
    ContactRow(contact = c, onClick = { vm.addMember(c.extension) })
}
