/*
 * Shows a conversation's details and, for groups, its membership, and turns the same list into an
 * add-member picker while the adding flag is set. View-model flows supply the members, the
 * caller's role, contacts and own extension, while remembered flags track the picker, the leave
 * dialog and the rename text. Details load when the conversation id changes, and back presses
 * close the picker before reaching onBack. Remove and add actions appear only for owners and
 * admins, and leaving goes through a confirmation dialog that passes onBack to vm.leave.
 */
package com.obrilix.softphone.messaging

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrilix.softphone.ui.theme.UcColors

/** A conversation's info: header (rename), mute, and for groups the members, add, remove and leave. */
@Composable
internal fun InfoScreen(vm: MessagingViewModel, conv: Conversation, onBack: () -> Unit) {
    // Kept as a State object rather than delegated, because it is handed whole to the header item.
    val members = vm.members.collectAsState()
    val role by vm.myRole.collectAsState()
    val contacts by vm.contacts.collectAsState()
    val me by vm.myExt.collectAsState()
    // Any type other than "direct" counts as a group, so an unrecognised type also gets the member
    // section.
    val isGroup = conv.type != "direct"
    // Owners and admins manage a group.
    val admin = role == "owner" || role == "admin"
    val title = titleOf(vm, conv)
    // Keyed on conv.title, so the rename field resets whenever the stored title changes; a null
    // title starts the field empty.
    val nameState = remember(conv.title) { mutableStateOf(conv.title ?: "") }
    val adding = remember { mutableStateOf(false) }
    val confirmLeave = remember { mutableStateOf(false) }
    // Runs when the screen first appears and again only when the conversation id changes, not on
    // every recomposition.
    LaunchedEffect(conv.id) { vm.loadDetails() }
    // Enabled only while the picker is open, so system back closes the picker first and otherwise
    // falls through to back handlers registered earlier.
    BackHandler(enabled = adding.value) { adding.value = false }

    val mem = members.value
    // Those who can be added: others who can chat and are not in already.
    val candidates = contacts.filter { c -> !c.isMe && c.messagingEnabled && mem.none { it.extension == c.extension } }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Same rule as the back handler: the arrow leaves the picker first and only then
            // leaves the screen.
            IconButton(onClick = { if (adding.value) adding.value = false else onBack() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = UcColors.ink)
            }
            Text(if (adding.value) "Add member" else "Info", color = UcColors.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        }
        LazyColumn(Modifier.fillMaxSize()) {
            if (adding.value) {
                items(
                    count = candidates.size,
                    key = AddMemberItemKey({ it.extension }, candidates),
                    contentType = AddMemberItemContentType(AddMemberNullContentType, candidates),
                ) { i -> AddMemberContactItem(candidates, vm, i) }
            } else {
                item { InfoScreenHeaderItem(title, isGroup, admin, conv, vm, nameState, members) }
                item { InfoScreenMuteItem(vm, conv) }
                if (isGroup) {
                    item {
                        Text("Members", color = UcColors.inkFaint, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(start = 18.dp, top = 16.dp, bottom = 4.dp))
                    }
                    items(
                        count = mem.size,
                        key = ItemKeyLookup({ (it as Member).extension }, mem),
                        contentType = ItemContentTypeLookup(DefaultContentType, mem),
                    ) { i ->
                        val m = mem[i]
                        // A member with no matching contact still gets a row, built from a
                        // fallback contact that uses its extension and name.
                        val c = vm.contactFor(m.extension) ?: Contact(m.extension, m.name, "", "offline", false, true, false)
                        ContactRow(c, trailing = {
                            if (m.role != "member") Text(m.role, color = UcColors.inkFaint, fontSize = 12.sp)
                            // Admins remove others; you go yourself by leaving.
                            if (admin && m.extension != me) {
                                TextButton(onClick = RemoveMemberAction(vm, m)) { Text("Remove", color = UcColors.red) }
                            }
                        }, onClick = {})
                    }
                    // Only admins see the add button, while every group member sees the leave
                    // button.
                    if (admin) item { AddMemberButton(vm, adding) }
                    item { ConfirmLeaveButton(confirmLeave) }
                }
            }
        }
    }
    // The dialog sits outside the list, so it overlays whichever view is showing; both buttons
    // clear the flag before doing anything else.
    if (confirmLeave.value) {
        AlertDialog(
            onDismissRequest = { confirmLeave.value = false },
            containerColor = UcColors.surfaceRaised,
            title = { Text("Leave conversation?", color = UcColors.ink) },
            confirmButton = {
                TextButton(onClick = { confirmLeave.value = false; vm.leave(onBack) }) { Text("Leave", color = UcColors.red) }
            },
            dismissButton = { TextButton(onClick = { confirmLeave.value = false }) { Text("Cancel") } },
        )
    }
}
