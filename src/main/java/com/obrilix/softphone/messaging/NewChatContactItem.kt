/*
 * Renders the contact at index as a row; tapping it passes that same contact to onPick.
 */
package com.obrilix.softphone.messaging

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.NewChatContactItem(
    items: List<Contact>,
    onPick: (Contact) -> Unit,
    index: Int,
) {
    val c = items[index]
    ContactRow(contact = c, onClick = { onPick(c) })
}
