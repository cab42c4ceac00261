/*
 * Renders one tappable row per directory entry in a lazy list, each showing an avatar initial, a
 * presence dot, the name and a subtitle, plus an "Add" pill. Each row works out whether it is
 * enabled from two checks: its extension must not be in exclude, and its presence must not be
 * "dnd". Disabled rows are drawn at half opacity, ignore taps and hide the pill. Tapping an
 * enabled row passes the entry's extension and name to onPick.
 */
package com.obrilix.softphone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrilix.softphone.DirectoryEntry
import com.obrilix.softphone.ui.theme.UcColors

/** A row per directory match, with a presence dot shown in colour — not just the word.
 *  Falls back to plain online/offline for other presence values. */
fun LazyListScope.DirectoryEntryItem(
    items: List<DirectoryEntry>,
    exclude: Set<String>,
    onPick: (String, String) -> Unit,
) {
    // No key is passed, so rows are identified by their position in the list.
    items(items) { d ->
        val already = d.extension in exclude
        // Entries in dnd can't be added, so they read disabled here.
        val dnd = d.presence == "dnd"
        // Either check alone disables the row; an excluded extension with presence "available" is
        // still disabled.
        val enabled = !already && !dnd
        // Dot colour and label from the presence value.
        val (dotColor, statusLabel) = when (d.presence) {
            "dnd" -> UcColors.red to "Do not disturb"
            "busy" -> UcColors.red to "On a call"
            "ringing" -> UcColors.amber to "Ringing"
            "available" -> UcColors.green to "Available"
            "offline" -> UcColors.inkFaint to "Offline"
            else -> if (d.online) UcColors.green to "Online" else UcColors.inkFaint to ""
        }
        // clickable comes before padding, so the vertical padding is part of the tap area.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(enabled) { onPick(d.extension, d.name) }
                .padding(vertical = 8.dp)
                .graphicsLayer { alpha = if (enabled) 1f else 0.5f },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Avatar initial with the status dot overlapping the bottom-end corner.
            Box {
                Box(
                    Modifier
                        .size(42.dp)
                        .background(UcColors.brandGradient, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // A blank name falls back to the extension, so name "" with extension "204"
                    // shows "2".
                    Text(
                        (d.name.ifBlank { d.extension }).take(1).uppercase(),
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // The 2dp padding between the two backgrounds leaves an 8dp dot inside a
                // surfaceRaised ring, which separates the dot from the avatar.
                Box(
                    Modifier
                        .align(Alignment.BottomEnd)
                        .size(12.dp)
                        .background(UcColors.surfaceRaised, CircleShape)
                        .padding(2.dp)
                        .background(dotColor, CircleShape),
                )
            }
            Spacer(Modifier.width(12.dp))
            // The weight lets this column take the remaining width, which keeps the pill at the
            // end and lets long names ellipsize.
            Column(Modifier.weight(1f)) {
                Text(d.name.ifBlank { d.extension }, color = UcColors.ink, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Blank parts are dropped, so extension "204" with presence "offline" and online
                // false reads "204", while an excluded entry reads "204 · In the call".
                Text(
                    listOf(d.extension, if (already) "In the call" else statusLabel).filter { it.isNotBlank() }.joinToString(" · "),
                    color = if (already) UcColors.brandSoft else dotColor,
                    fontSize = 12.sp,
                )
            }
            // The pill has no click handler of its own, so a tap on it goes to the row's
            // clickable.
            if (enabled) Text(
                "Add", color = UcColors.brandSoft, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(CircleShape)
                    .background(UcColors.brandFaint)
                    .padding(horizontal = 14.dp, vertical = 6.dp),
            )
        }
    }
}
