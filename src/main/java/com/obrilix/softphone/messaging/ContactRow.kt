/*
 * Builds contact rows and their avatars. ContactRow lays out a clickable row with an Avatar, the
 * contact's name (or its extension when the name is blank), and a line that joins the extension to
 * the text from statusLine. An optional trailing slot ends the row. Avatar draws a gradient circle
 * holding either a group icon or the title's first letter in upper case, plus a presence dot
 * coloured by presenceColor when a presence string is given. statusLine turns a contact's call
 * flag and presence into one readable line, checking the cases in a fixed order.
 */
package com.obrilix.softphone.messaging

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Group
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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

/** A contact in the pickers and the info screen: avatar with presence, name and status. */
@Composable
fun ContactRow(contact: Contact, trailing: @Composable () -> Unit = {}, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The same name-or-extension fallback feeds the avatar, so a nameless contact with
        // extension "204" shows "2" in its circle.
        Avatar(contact.name.ifBlank { contact.extension }, false, contact.presence, 42)
        Spacer(Modifier.width(12.dp))
        // Weight 1 lets the text column take all the width left over, which pushes the trailing
        // slot to the end edge.
        Column(Modifier.weight(1f)) {
            Text(contact.name.ifBlank { contact.extension }, color = UcColors.ink, fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("${contact.extension} · ${statusLine(contact)}", color = UcColors.inkFaint, fontSize = 12.sp)
        }
        trailing()
    }
}

/** Round avatar with the first letter (or a group icon) and, when [presence] is given, its dot. */
@Composable
fun Avatar(title: String, isGroup: Boolean, presence: String?, size: Int) {
    Box {
        Box(
            Modifier.size(size.dp).background(UcColors.brandGradient, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is half the avatar size, and the letter is 40% of it in sp, so size 42
            // gives 16.8sp. An empty title takes no letter and leaves the circle blank.
            if (isGroup) Icon(Icons.Filled.Group, null, tint = Color.White, modifier = Modifier.size((size / 2).dp))
            else Text(title.take(1).uppercase(), color = Color.White, fontWeight = FontWeight.Bold, fontSize = (size * 0.4f).sp)
        }
        if (presence != null) {
            // The dot's size uses integer division, so 42 gives 42/4+2 = 12dp. The fill is applied
            // after the 2dp padding, so it sits inside a 2dp surface-coloured ring that sets it
            // off from the avatar.
            Box(
                Modifier.align(Alignment.BottomEnd).size((size / 4 + 2).dp)
                    .border(2.dp, UcColors.surface, CircleShape)
                    .padding(2.dp)
                    .background(presenceColor(presence), CircleShape),
            )
        }
    }
}

/**
 * Any presence string other than the four listed gets the faint ink colour.
 */
private fun presenceColor(p: String) = when (p) {
    "available" -> UcColors.green
    "away" -> UcColors.amber
    "busy", "dnd" -> UcColors.red
    else -> UcColors.inkFaint
}

/** One line for a contact's presence; offline contacts show when they were last seen if known. */
fun statusLine(c: Contact?): String = when {
    c == null -> "Offline"
    // Being on a call or busy comes first, so a contact on a call reads "On a call" whatever its
    // presence says.
    c.onCall || c.presence == "busy" -> "On a call"
    c.presence == "available" -> "Available"
    c.presence == "away" -> "Away"
    c.presence == "dnd" -> "Do not disturb"
    // The last-seen time is used only when the presence matches none of the values above; it is
    // formatted in the device's locale.
    c.lastSeen != null -> "Last seen " + SimpleDateFormat("MMM d, h:mm a", Locale.getDefault()).format(Date(c.lastSeen))
    else -> "Offline"
}
