/*
 * Shows one conversation and lets the user write into it, with all work done through
 * MessagingViewModel. ThreadScreen collects the view model's message, typing and contact flows,
 * keeps the list scrolled to the newest message, and hands each row to ThreadMessageItem. It also
 * passes menuFor to each row: a shared state whose non-null value opens MessageMenu for that
 * message. Composer owns the draft text and any voice recorder in progress. Attachments and voice
 * notes are uploaded through vm.uploadThen and then sent as a message carrying the uploaded
 * attachment's id. Reply and edit are view-model states that MessageMenu sets and Composer reads
 * and clears.
 */
package com.obrilix.softphone.messaging

import android.media.MediaRecorder
import android.os.Build
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrilix.softphone.ui.theme.UcColors
import java.io.File

/**
 * Quick reactions shown along the top of MessageMenu, in this order; tapping one passes that
 * string to vm.react.
 */
private val REACTIONS = listOf("👍", "❤️", "😂", "😮", "😢", "🙏")

/** An open conversation: header with call and info, the messages, and the composer. */
@Composable
internal fun ThreadScreen(vm: MessagingViewModel, conv: Conversation, onDial: (String) -> Unit, onInfo: () -> Unit) {
    val messages = vm.messages.collectAsState()
    // Wrapped in rememberUpdatedState so the rows and the menu read the current extension through
    // one State object instead of a value captured when they were first composed.
    val myExt = rememberUpdatedState(vm.myExt.collectAsState().value ?: "")
    val typing by vm.typingFrom.collectAsState()
    // Read so the header follows presence.changed.
    vm.contacts.collectAsState().value
    // Holds the message whose long-press menu is open, or null when no menu is open. It is handed
    // to every row and reset by the menu's close callback.
    val menuFor = remember { mutableStateOf<Message?>(null) }
    val list = rememberLazyListState()
    val title = titleOf(vm, conv)
    val direct = conv.type == "direct"
    val items = messages.value
    // The newest message stays in view as messages load and arrive.
    LaunchedEffect(items.size) { if (items.isNotEmpty()) list.scrollToItem(items.size - 1) }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(end = 4.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { vm.closeConversation() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = UcColors.ink)
            }
            Row(Modifier.weight(1f).clickable(onClick = onInfo), verticalAlignment = Alignment.CenterVertically) {
                // Presence is looked up only for a direct chat's peer; group chats pass null.
                Avatar(title, !direct, if (direct) vm.presenceFor(conv.peer) else null, 36)
                Spacer(Modifier.width(10.dp))
                Column {
                    Text(title, color = UcColors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Copied into a local so the null check below can smart-cast, which a
                    // delegated property does not allow.
                    val who = typing
                    // Subtitle priority: a typing indicator wins, then a direct chat's presence
                    // status, and otherwise the fixed word Group.
                    Text(
                        if (who != null) "${vm.nameFor(who)} is typing…" else if (direct) statusLine(vm.contactFor(conv.peer)) else "Group",
                        color = if (who != null) UcColors.brandLight else UcColors.inkFaint, fontSize = 12.sp,
                    )
                }
            }
            // Calls go out through the dialer, so only a direct chat's peer can be called.
            if (direct && conv.peer != null) {
                IconButton(onClick = { onDial(conv.peer) }) { Icon(Icons.Filled.Call, "Call", tint = UcColors.green) }
            }
            IconButton(onClick = onInfo) { Icon(Icons.Outlined.Info, "Info", tint = UcColors.inkDim) }
        }
        HorizontalDivider(color = UcColors.surfaceBorder)
        // weight(1f) lets the list take whatever height the header and the composer leave.
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = list, contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)) {
            items(
                count = items.size,
                key = ThreadItemKey({ _, m -> m.id }, items),
                contentType = ThreadItemContentType(items),
            ) { i -> ThreadMessageItem(items, vm, conv, onDial, messages, myExt, menuFor, i) }
        }
        Composer(vm)
    }
    // The menu is drawn as a dialog outside the Column; its onClose resets menuFor, which removes
    // it on the next composition.
    menuFor.value?.let { m -> MessageMenu(vm, m, myExt.value) { menuFor.value = null } }
}

/** Text field with attach, send and voice-note buttons, and the reply / edit banner above it. */
@Composable
private fun Composer(vm: MessagingViewModel) {
    val context = LocalContext.current
    val reply by vm.replyTo.collectAsState()
    val editing by vm.editing.collectAsState()
    var text by remember { mutableStateOf("") }
    var recorder by remember { mutableStateOf<MediaRecorder?>(null) }
    // Every recording writes to this one cache file, so starting a new voice note replaces the
    // file from the last one.
    val voiceFile = remember { File(context.cacheDir, "voice-note.m4a") }
    // Editing starts from the message's own text.
    LaunchedEffect(editing) { editing?.let { text = it.body } }
    // Releases a recorder that is still running when the composer leaves composition, so the
    // microphone is not held after the thread closes.
    DisposableEffect(Unit) { onDispose { recorder?.release() } }

    // Shared completion for file and voice uploads: it sends a message with an empty body, the
    // attachment's kind and its id, and a null result sends nothing.
    val sendUploaded: (Attachment?) -> Unit = { a -> if (a != null) vm.send("", a.kind, listOf(a.id)) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) runCatching {
            val cr = context.contentResolver
            // Reads the whole file into memory. A null stream throws here and, like any failure in
            // this block, ends up in vm.error.
            val bytes = cr.openInputStream(uri)!!.use { it.readBytes() }
            // The display name falls back to the URI's last path segment, then to the word file,
            // when the provider has no DISPLAY_NAME or the query fails.
            val name = runCatching {
                cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
            }.getOrNull() ?: uri.lastPathSegment ?: "file"
            // A missing MIME type falls back to application/octet-stream.
            vm.uploadThen(bytes, name, cr.getType(uri) ?: "application/octet-stream", false, sendUploaded)
        }.onFailure { vm.error.value = it.message }
    }

    (editing ?: reply)?.let { m ->
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // Editing takes precedence over replying when the banner is chosen, matching the
                // editing ?: reply above.
                Text(if (editing != null) "Editing message" else "Replying to ${vm.nameFor(m.sender)}", color = UcColors.brandLight, fontSize = 12.sp)
                Text(m.body, color = UcColors.inkDim, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Cancel clears the draft only when editing, because the draft then holds the edited
            // message's text; a reply keeps whatever was typed.
            IconButton(onClick = {
                if (editing != null) text = ""
                vm.editing.value = null; vm.replyTo.value = null
            }) { Icon(Icons.Filled.Close, "Cancel", tint = UcColors.inkDim) }
        }
    }
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = { pick.launch("*/*") }) { Icon(Icons.Filled.AttachFile, "Attach", tint = UcColors.inkDim) }
        OutlinedTextField(
            value = text,
            onValueChange = { text = it; vm.emitTyping(it.isNotEmpty()) },
            placeholder = { Text("Message") },
            maxLines = 4,
            shape = RoundedCornerShape(20.dp),
            colors = fieldColors(),
            modifier = Modifier.weight(1f),
        )
        // Branch order matters. Any non-blank text shows Send, even while recording, so the Stop
        // button comes back only once the field is blank again.
        when {
            // Sends the trimmed text, empties the field and tells peers that typing has stopped.
            text.isNotBlank() -> IconButton(onClick = { vm.sendText(text.trim()); text = ""; vm.emitTyping(false) }) {
                Icon(Icons.AutoMirrored.Filled.Send, "Send", tint = UcColors.brand)
            }
            // Clears the recorder state first so the mic button returns even if stop fails. Stop
            // is guarded because MediaRecorder throws when no audio was captured. The file is
            // uploaded only if it can be read.
            recorder != null -> IconButton(onClick = {
                val r = recorder
                recorder = null
                runCatching { r?.stop() }
                r?.release()
                runCatching { voiceFile.readBytes() }.getOrNull()?.let { vm.uploadThen(it, voiceFile.name, "audio/mp4", true, sendUploaded) }
            }) { Icon(Icons.Filled.Stop, "Send voice note", tint = UcColors.red) }
            else -> IconButton(onClick = {
                runCatching {
                    // The context constructor exists from Android 12 (S) on; older releases use
                    // the deprecated no-argument one.
                    val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
                    // MediaRecorder's setup order is fixed: source, then output format, then
                    // encoder and file, then prepare and start. Calling these out of order throws.
                    r.setAudioSource(MediaRecorder.AudioSource.MIC)
                    r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                    r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                    r.setOutputFile(voiceFile.path)
                    r.prepare(); r.start()
                    // Stored only after start succeeds, so a failed start leaves the mic button
                    // showing and reports the error.
                    recorder = r
                }.onFailure { vm.error.value = it.message }
            }) { Icon(Icons.Filled.Mic, "Record voice note", tint = UcColors.inkDim) }
        }
    }
}

/** The long-press menu of a message: react, reply, edit, delete. */
@Composable
private fun MessageMenu(vm: MessagingViewModel, m: Message, myExt: String, onClose: () -> Unit) {
    // Only your own messages can be edited or deleted for everyone, and only text can be edited.
    val mine = m.sender == myExt && m.kind != "system"
    AlertDialog(
        onDismissRequest = onClose,
        containerColor = UcColors.surfaceRaised,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onClose) { Text("Cancel") } },
        text = {
            Column {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    REACTIONS.forEach { e ->
                        Text(e, fontSize = 24.sp, modifier = Modifier.clickable { vm.react(m, e); onClose() }.padding(4.dp))
                    }
                }
                // Each action runs its work and then closes the menu.
                val action: @Composable (String, () -> Unit) -> Unit = { label, go ->
                    Text(label, color = UcColors.ink, fontSize = 16.sp,
                        modifier = Modifier.fillMaxWidth().clickable { go(); onClose() }.padding(vertical = 12.dp))
                }
                // Worked cases: someone else's message offers only Reply and Delete for me. Your
                // own text message adds Edit and Delete for everyone. Your own non-text message
                // adds only Delete for everyone.
                action("Reply") { vm.editing.value = null; vm.replyTo.value = m }
                // Reply and Edit each clear the other's state, so Composer never has both a reply
                // and an edit pending.
                if (mine && m.kind == "text") action("Edit") { vm.replyTo.value = null; vm.editing.value = m }
                action("Delete for me") { vm.delete(m, false) }
                if (mine) action("Delete for everyone") { vm.delete(m, true) }
            }
        },
    )
}
