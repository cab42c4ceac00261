/*
 * Renders a single thread entry in one of three shapes, chosen by message kind: a centred system
 * line, a tappable call record, or a chat bubble. A bubble is aligned by comparing its sender with
 * myExt and can show a sender name, a reply quote, attachments, the body, a footer with time, edit
 * and delivery state, and grouped reactions. Attachments go to AttachmentChip, which opens an
 * external viewer, or to VoiceNote, which streams audio through a MediaPlayer tied to the
 * composable's lifetime. Addresses come from vm.attachmentUrl, and voice playback failures are
 * reported through vm.error.
 */
package com.obrilix.softphone.messaging

import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrilix.softphone.ui.theme.UcColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** One message in the thread: a bubble (mine on the right), a system line, or a call record. */
@Composable
fun MessageItem(
    vm: MessagingViewModel,
    m: Message,
    myExt: String,
    showSender: Boolean,
    onDial: (String) -> Unit,
    onLongClick: () -> Unit,
) {
    // Ownership rests on the extension match alone, so any message whose sender equals myExt is
    // treated as mine.
    val mine = m.sender == myExt
    // System and call kinds return early, so they never get a bubble, reactions or the long-press
    // handler.
    if (m.kind == "system") {
        Text(m.body, color = UcColors.inkFaint, fontSize = 12.sp, textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp))
        return
    }
    if (m.kind == "call") {
        // A call record calls the other side back.
        Row(
            Modifier.fillMaxWidth().clickable { (if (mine) vm.activeConv.value?.peer else m.sender)?.let(onDial) }.padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Call, null, tint = UcColors.green, modifier = Modifier.size(16.dp))
            // A blank body falls back to "Call", giving for example " Call · 3:05 PM".
            Text(" ${m.body.ifBlank { "Call" }} · ${clock(m.createdAt)}", color = UcColors.inkDim, fontSize = 12.sp)
        }
        return
    }
    Column(
        Modifier.fillMaxWidth().padding(vertical = 3.dp),
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
    ) {
        // The caller decides showSender, and my own messages never show a name.
        if (showSender && !mine) {
            Text(vm.nameFor(m.sender), color = UcColors.brandSoft, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(start = 10.dp, bottom = 2.dp))
        }
        Column(
            Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(16.dp))
                .background(if (mine) UcColors.brandDark else UcColors.surfaceRaised)
                .combinedClickable(onClick = {}, onLongClick = onLongClick)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            // A deleted message hides its reply, attachments and body, but the footer time still
            // shows below.
            if (m.deletedAt != null) {
                Text("This message was deleted", color = UcColors.inkDim, fontStyle = FontStyle.Italic, fontSize = 14.sp)
            } else {
                m.replyTo?.let { r ->
                    Column(Modifier.padding(bottom = 6.dp).background(UcColors.glassButton, RoundedCornerShape(8.dp)).padding(8.dp)) {
                        Text(vm.nameFor(r.sender), color = UcColors.brandSoft, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                        Text(r.body.ifBlank { "Attachment" }, color = UcColors.inkDim, fontSize = 12.sp, maxLines = 2)
                    }
                }
                // Each voice attachment gets its own player; every other kind becomes a tappable
                // chip.
                m.attachments.forEach { a -> if (a.kind == "voice") VoiceNote(vm, a) else AttachmentChip(vm, a) }
                if (m.body.isNotEmpty()) Text(m.body, color = UcColors.ink, fontSize = 15.sp)
            }
            // Edited is marked only on messages that are not also deleted.
            val edited = if (m.editedAt != null && m.deletedAt == null) " · edited" else ""
            // Mine show how far they got: sent, delivered to all, read by all.
            val ticks = if (mine && m.deletedAt == null) " · " + when { m.readAll -> "Read"; m.deliveredAll -> "Delivered"; else -> "Sent" } else ""
            // readAll is checked before deliveredAll, so a message that is both shows Read; my
            // edited, fully read message gives "3:05 PM · edited · Read".
            Text(clock(m.createdAt) + edited + ticks, color = UcColors.inkFaint, fontSize = 11.sp, modifier = Modifier.padding(top = 2.dp))
        }
        if (m.reactions.isNotEmpty()) {
            // Reactions are grouped by emoji and counted: three 👍 show as "👍 3", while a single
            // one shows just the emoji.
            Row(Modifier.padding(horizontal = 6.dp)) {
                // Tapping a reaction toggles mine for that emoji.
                m.reactions.groupBy { it.emoji }.forEach { (e, rs) ->
                    Text(if (rs.size > 1) "$e ${rs.size}" else e, fontSize = 13.sp, color = UcColors.ink,
                        modifier = Modifier.padding(end = 4.dp).background(UcColors.surfaceOverlay, RoundedCornerShape(10.dp))
                            .clickable { vm.react(m, e) }.padding(horizontal = 6.dp, vertical = 2.dp))
                }
            }
        }
    }
}

/**
 * A new formatter is built on each call, using the default locale with a 12-hour clock and an
 * AM/PM marker.
 */
private fun clock(ms: Long) = SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(ms))

/** A file or image: tap opens it through its tokenized URL. */
@Composable
private fun AttachmentChip(vm: MessagingViewModel, a: Attachment) {
    val context = LocalContext.current
    Row(
        Modifier.padding(bottom = 4.dp).clickable {
            // runCatching swallows the failure when no app can handle the URL, so the tap then
            // silently does nothing.
            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(vm.attachmentUrl(a.id)))) }
        },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.AttachFile, null, tint = UcColors.inkDim, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(4.dp))
        // The size is rounded up to whole KB: 0 bytes shows 0 KB, 1 to 1024 bytes show 1 KB, and
        // 1025 bytes shows 2 KB.
        Text("${a.filename} · ${(a.size + 1023) / 1024} KB", color = UcColors.ink, fontSize = 14.sp)
    }
}

/** A voice note: play / pause, streamed from the attachment URL. */
@Composable
private fun VoiceNote(vm: MessagingViewModel, a: Attachment) {
    // There is one player per attachment id, and a new one is made if the id changes.
    val player = remember(a.id) { MediaPlayer() }
    // prepared means a source was set and preparation began, not that it finished; playing drives
    // the button icon.
    var prepared by remember(a.id) { mutableStateOf(false) }
    var playing by remember(a.id) { mutableStateOf(false) }
    // The effect's cleanup comes from VoiceNoteRelease and is keyed to this player instance, so it
    // runs when the note leaves composition or the player is replaced.
    DisposableEffect(player) { VoiceNoteRelease(this, player) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = {
            runCatching {
                // The order of checks matters: a playing note pauses, a prepared one resumes, and
                // only the first tap sets the data source.
                when {
                    playing -> { player.pause(); playing = false }
                    prepared -> { player.start(); playing = true }
                    else -> {
                        player.setDataSource(vm.attachmentUrl(a.id))
                        // Playback starts from the prepared listener, because prepareAsync returns
                        // before the stream is ready.
                        player.setOnPreparedListener { it.start() }
                        // Completion resets the icon to play while prepared stays true, so the
                        // next tap calls start, which replays from the beginning.
                        player.setOnCompletionListener { playing = false }
                        player.prepareAsync()
                        // Both flags change at once, before preparation finishes, so the button
                        // shows pause while the stream loads.
                        prepared = true; playing = true
                    }
                }
            }.onFailure { vm.error.value = it.message }
        }) {
            Icon(if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, if (playing) "Pause" else "Play voice note", tint = UcColors.ink)
        }
        Text("Voice note", color = UcColors.ink, fontSize = 14.sp)
    }
}
