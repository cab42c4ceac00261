/*
 * Draws the top block of a conversation info list: an avatar, the conversation name and a subtitle
 * line, stacked and centred. Group admins get an editable name field instead of plain text. The
 * caller owns the draft name in nameState, and a Save button sends the trimmed draft to vm.rename.
 * The subtitle shows the member count from membersState for groups, and the peer plus a status
 * line for one-to-one chats.
 */
package com.obrilix.softphone.messaging

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrilix.softphone.ui.theme.UcColors

@Composable
internal fun LazyItemScope.InfoScreenHeaderItem(
    title: String,
    isGroup: Boolean,
    admin: Boolean,
    conv: Conversation,
    vm: MessagingViewModel,
    nameState: MutableState<String>,
    membersState: State<List<Member>>
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Avatar(title, isGroup, null, 80)
        Spacer(Modifier.height(10.dp))
        // Only an admin of a group can edit the name; one-to-one chats and non-admin members see
        // the title read-only.
        if (isGroup && admin) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                val tf = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = UcColors.ink,
                    unfocusedTextColor = UcColors.ink,
                    focusedContainerColor = UcColors.surfaceInput,
                    unfocusedContainerColor = UcColors.surfaceInput,
                    cursorColor = UcColors.brand,
                    focusedBorderColor = UcColors.brand,
                    unfocusedBorderColor = UcColors.surfaceBorder
                )
                // Each edit is cut to its first 80 characters, so pasted text longer than that is
                // truncated rather than rejected.
                OutlinedTextField(
                    value = nameState.value,
                    onValueChange = { nameState.value = it.take(80) },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp),
                    colors = tf,
                    singleLine = true
                )
                // Save appears only when the draft has real content and, once trimmed, differs
                // from the current title. For example, "  Team " against the title "Team" trims to
                // an equal string and shows no button. Whitespace-only input never shows it.
                if (nameState.value.isNotBlank() && nameState.value.trim() != conv.title) {
                    TextButton(onClick = { vm.rename(nameState.value.trim()) }) { Text("Save") }
                }
            }
        } else {
            Text(title, color = UcColors.ink, fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
        }
        // For a group this reads, say, "3 members" from the list size. Otherwise it joins the peer
        // and the status text derived from that peer's contact with a middle dot.
        val sub = if (isGroup) "${membersState.value.size} members"
        else "${conv.peer} · ${statusLine(vm.contactFor(conv.peer))}"
        Text(sub, color = UcColors.inkFaint, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
    }
}
