/*
 * Hosts the Chats tab and chooses what to show from view-model flows: a boot message or spinner
 * until chat is usable, then the conversation list, an open thread, or that thread's info screen.
 * A local info flag chooses between thread and info, and is cleared whenever the active
 * conversation goes away. ChatList keeps its own mode (chats, new chat, new group), along with the
 * typed group name and the picked extensions, and resets all three when a conversation opens. Back
 * presses unwind in order: info to thread, thread to list, picker to list.
 */
package com.obrilix.softphone.messaging

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrilix.softphone.ui.theme.UcColors

/** The Chats tab: the conversation list (or a new chat / new group picker), an open thread, or its info. */
@Composable
fun MessagingRoot(vm: MessagingViewModel, onDial: (String) -> Unit) {
    val ready by vm.ready.collectAsState()
    val enabled by vm.enabled.collectAsState()
    val myExt by vm.myExt.collectAsState()
    val error by vm.error.collectAsState()
    val active by vm.activeConv.collectAsState()
    // info only matters while a conversation is open; the effect below clears it when the
    // conversation closes.
    var info by remember { mutableStateOf(false) }

    // boot does nothing once it has run to the end, so entering the tab again only retries a
    // boot that found no token.
    LaunchedEffect(Unit) { vm.boot() }
    // The info screen belongs to the open conversation and goes when it closes (leave, removal).
    LaunchedEffect(active == null) { if (active == null) info = false }
    // Enabled only while a conversation is open, so on the list this handler lets back go
    // elsewhere; info closes before the thread does.
    BackHandler(enabled = active != null) { if (info) info = false else vm.closeConversation() }

    Surface(modifier = Modifier.fillMaxSize(), color = UcColors.surface) {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            // active is copied into a local value so that it can be smart-cast to non-null in the
            // when branches below.
            val conv = active
            // Any one of these (not ready, chat disabled, no own extension) replaces the whole
            // tab.
            if (!ready || !enabled || myExt == null) {
                // Boot's own message (no account, chat switched off) stands in for the whole tab.
                Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
                    val msg = error
                    // When ready but disabled or without an extension, and no error is set, the
                    // box stays empty.
                    if (msg != null) Text(msg, color = UcColors.inkDim, fontSize = 15.sp, textAlign = TextAlign.Center)
                    else if (!ready) CircularProgressIndicator(color = UcColors.brand)
                }
            } else {
                // Once chat is usable, errors appear as a banner above the content instead of
                // replacing it.
                error?.let { msg ->
                    Row(
                        Modifier.fillMaxWidth().background(UcColors.redFaint).padding(start = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(msg, color = UcColors.red, fontSize = 13.sp, modifier = Modifier.weight(1f))
                        // Dismissing only clears the message text; nothing is retried.
                        TextButton(onClick = { vm.error.value = null }) { Text("Dismiss") }
                    }
                }
                when {
                    // Info is checked first because both branches need an open conversation; the
                    // thread's callback sets info to open this branch.
                    conv != null && info -> InfoScreen(vm, conv) { info = false }
                    conv != null -> ThreadScreen(vm, conv, onDial) { info = true }
                    else -> ChatList(vm)
                }
            }
        }
    }
}

/**
 * Shows the conversation list and the new-chat and new-group pickers, switching between them with
 * the local mode.
 */
@Composable
private fun ChatList(vm: MessagingViewModel) {
    val conversations by vm.conversations.collectAsState()
    val contacts by vm.contacts.collectAsState()
    val unread by vm.unreadTotal.collectAsState()
    // Holds the current extension, or an empty string before one is known, in a State that list
    // items can read.
    val myExt = rememberUpdatedState(vm.myExt.collectAsState().value ?: "")
    var mode by remember { mutableStateOf(ListMode.Chats) }
    val name = remember { mutableStateOf("") }
    // A snapshot list of picked extensions, so each pick or unpick recomposes both the rows and
    // the Create button.
    val picked = remember { mutableStateListOf<String>() }
    // Only others who can chat are offered.
    val people = contacts.filter { !it.isMe && it.messagingEnabled }
    // Every path that opens a conversation resets the mode, group name and picks first, so coming
    // back to the list starts on Chats with an empty form.
    val open: (Conversation) -> Unit = { c ->
        mode = ListMode.Chats; name.value = ""; picked.clear()
        vm.openConversation(c)
    }
    // In a picker, system back returns to Chats; in Chats mode this handler is disabled.
    BackHandler(enabled = mode != ListMode.Chats) { mode = ListMode.Chats }

    Row(
        Modifier.fillMaxWidth().padding(start = 8.dp, end = 8.dp, top = 12.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (mode != ListMode.Chats) {
            IconButton(onClick = { mode = ListMode.Chats }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = UcColors.ink)
            }
        } else Spacer(Modifier.width(12.dp))
        Text(
            when (mode) { ListMode.Chats -> "Chats"; ListMode.NewChat -> "New chat"; ListMode.NewGroup -> "New group" },
            color = UcColors.ink, fontSize = 24.sp, fontWeight = FontWeight.Bold,
        )
        // unreadTotal leaves muted conversations out.
        if (mode == ListMode.Chats && unread > 0) {
            // The badge appears only in Chats mode and only when the count is above zero.
            Text(
                "$unread", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 8.dp).background(UcColors.brand, CircleShape)
                    .padding(horizontal = 8.dp, vertical = 2.dp),
            )
        }
        Spacer(Modifier.weight(1f))
        when (mode) {
            ListMode.Chats -> {
                PresenceChip(vm)
                // Contacts are refreshed every time a picker opens, so the people offered reflect
                // the latest list.
                IconButton(onClick = { vm.refreshContacts(); mode = ListMode.NewChat }) {
                    Icon(Icons.Filled.Edit, "New chat", tint = UcColors.ink)
                }
                IconButton(onClick = { vm.refreshContacts(); mode = ListMode.NewGroup }) {
                    Icon(Icons.Filled.GroupAdd, "New group", tint = UcColors.ink)
                }
            }
            // Create is enabled only with a non-blank name and at least one pick; the name is
            // trimmed and the picks are copied to a plain list, and createGroup is given open as
            // its callback.
            ListMode.NewGroup -> TextButton(
                enabled = name.value.isNotBlank() && picked.isNotEmpty(),
                onClick = { vm.createGroup(name.value.trim(), picked.toList(), open) },
            ) { NewGroupCreateLabel(picked, name) }
            ListMode.NewChat -> {}
        }
    }

    when (mode) {
        // An empty conversation list shows a plain message instead of an empty lazy column.
        ListMode.Chats -> if (conversations.isEmpty()) {
            Text("No conversations yet.", color = UcColors.inkFaint, modifier = Modifier.padding(24.dp))
        } else LazyColumn(Modifier.fillMaxSize()) {
            items(
                count = conversations.size,
                key = ConversationListKeyAt({ it.id }, conversations),
                contentType = ConversationListContentTypeAt(ConversationListNullContentType, conversations),
            ) { i -> ConversationListItem(conversations, vm, myExt, i) }
        }
        ListMode.NewChat -> LazyColumn(Modifier.fillMaxSize()) {
            items(
                count = people.size,
                key = ItemKey({ it.extension }, people),
                contentType = ItemContentType(NewChatNullContentType, people),
            ) { i -> NewChatContactItem(people, { c -> vm.startDirect(c.extension, open) }, i) }
        }
        ListMode.NewGroup -> {
            OutlinedTextField(
                value = name.value,
                onValueChange = { name.value = it.take(100) },
                placeholder = { Text("Group name") },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = fieldColors(),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            )
            LazyColumn(Modifier.fillMaxSize()) {
                items(
                    count = people.size,
                    key = NewGroupItemKey({ it.extension }, people),
                    contentType = NewGroupItemContentType(NewGroupNullContentType, people),
                ) { i -> NewGroupContactItem(people, picked, i) }
            }
        }
    }
}

/** My own presence, from the contacts list (which follows presence.changed); tap to set it. */
@Composable
private fun PresenceChip(vm: MessagingViewModel) {
    val me by vm.myExt.collectAsState()
    // The contacts value is read only to subscribe, so the chip recomposes when presence changes
    // and contactFor sees fresh data.
    vm.contacts.collectAsState().value
    var open by remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { open = true }) {
            // The label is statusLine applied to my own contact entry, looked up by my extension.
            Text(statusLine(vm.contactFor(me)), color = UcColors.inkDim, fontSize = 13.sp)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Each menu entry sends its fixed presence code, the first value of the pair, to
            // setPresence and closes the menu.
            listOf("available" to "Available", "away" to "Away", "dnd" to "Do not disturb").forEach { (p, label) ->
                DropdownMenuItem(text = { Text(label) }, onClick = { open = false; vm.setPresence(p) })
            }
        }
    }
}

/**
 * Outlined-field colours built from the theme: ink text, input-surface fill, a brand cursor and
 * focused border, and a plain border when unfocused.
 */
@Composable
internal fun fieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = UcColors.ink, unfocusedTextColor = UcColors.ink,
    focusedContainerColor = UcColors.surfaceInput, unfocusedContainerColor = UcColors.surfaceInput,
    cursorColor = UcColors.brand, focusedBorderColor = UcColors.brand,
    unfocusedBorderColor = UcColors.surfaceBorder,
)
