/*
 * Renders a padded text button in a lazy list item that asks the view model to refresh contacts
 * and then sets the caller-owned adding flag to true.
 */
package com.obrilix.softphone.messaging

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun androidx.compose.foundation.lazy.LazyItemScope.AddMemberButton(
    vm: MessagingViewModel,
    adding: MutableState<Boolean>,
) {
    // This button only ever sets adding to true and never resets it to false.
    TextButton(
        onClick = {
            vm.refreshContacts()
            adding.value = true
        },
        modifier = Modifier.padding(horizontal = 8.dp),
    ) {
        Text("Add member")
    }
}
