/*
 * Names and draws the rows of the conversation list. titleOf uses the peer's name for a direct
 * chat, and for any other chat its own title, or "Group" if there is none. ConversationRow builds
 * each row from the conversation's fields: a preview made from the last message's kind and sender,
 * an avatar that carries a presence dot only for direct chats, the last-message time, and an
 * unread badge. It collects vm.contacts, so the row recomposes when contacts change. fmtTime uses
 * sameDay to compare the time with the current clock and picks the format from the result.
 */
package com.obrilix.softphone.messaging

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrilix.softphone.ui.theme.UcColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** A group's own title; a direct chat is named after its peer. */
fun titleOf(vm: MessagingViewModel, c: Conversation): String =
    if (c.type == "direct") vm.nameFor(c.peer) else c.title ?: "Group"

/** One conversation in the list: avatar, title, time, last message and unread count. */
@Composable
fun ConversationRow(vm: MessagingViewModel, c: Conversation, title: String, myExt: String, onClick: () -> Unit) {
    // Read so the peer's dot follows presence.changed.
    vm.contacts.collectAsState().value
    val direct = c.type == "direct"
    // A voice note always reads "Voice note". An image or file shows its body, or "Attachment"
    // when the body is null or blank. Any other kind shows its body, or an empty string.
    val last = when (c.lastKind) {
        "voice" -> "Voice note"
        "image", "file" -> c.lastBody?.ifBlank { null } ?: "Attachment"
        else -> c.lastBody ?: ""
    }
    // The prefix is chosen in order. A message with no sender, or a system message, gets none.
    // With own extension "100", a last sender "100" and the body "ok", the preview is "You: ok".
    val preview = when {
        c.lastSender == null || c.lastKind == "system" -> last
        c.lastSender == myExt -> "You: $last"
        // A direct chat already carries the peer as its title, so the peer's messages get no name
        // prefix; in a group, nameFor supplies the sender's name.
        direct -> last
        else -> "${vm.nameFor(c.lastSender)}: $last"
    }
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A group chat gets the group icon and null presence, so no dot is drawn.
        Avatar(title, !direct, if (direct) vm.presenceFor(c.peer) else null, 46)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, color = UcColors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                // When lastAt is null no time is shown, and the weighted title takes the whole
                // row.
                c.lastAt?.let { Text(fmtTime(it), color = UcColors.inkFaint, fontSize = 12.sp) }
            }
            Spacer(Modifier.height(2.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(preview, color = UcColors.inkDim, fontSize = 13.sp, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                // The badge appears only for a positive count; zero hides it.
                if (c.unread > 0) {
                    // A muted chat still shows its count, greyed, as it is left out of the tab badge.
                    Text(
                        "${c.unread}", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.background(if (c.myMuted) UcColors.inkFaint else UcColors.brand, CircleShape)
                            .padding(horizontal = 7.dp, vertical = 2.dp),
                    )
                }
            }
        }
    }
}

/** Today's times as a clock, older ones as a date. */
private fun fmtTime(ms: Long): String =
    SimpleDateFormat(if (sameDay(ms, System.currentTimeMillis())) "h:mm a" else "MMM d", Locale.getDefault()).format(Date(ms))
