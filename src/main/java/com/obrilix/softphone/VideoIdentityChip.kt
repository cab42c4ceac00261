/*
 * Draws a pill-shaped chip over the call video that shows who the call is with and its status. A
 * round avatar on the left shows initials or a person icon, and a two-line text column sits beside
 * it. When group is not null, both lines switch to group wording.
 */
package com.obrilix.softphone

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrilix.softphone.ui.CallUiState
import com.obrilix.softphone.ui.GroupCall
import com.obrilix.softphone.ui.initialsOf
import com.obrilix.softphone.ui.theme.UcColors

/** Identity chip over the video stream (Glass-on-video tokens). */
@Composable
internal fun AnimatedVisibilityScope.VideoIdentityChip(state: CallUiState, group: GroupCall?) {
    // The status-bar and outer padding come before the clip, so they stay outside the glass fill
    // and border; the last padding spaces the contents inside the pill.
    Row(
        modifier = Modifier
            .statusBarsPadding()
            .padding(start = 14.dp, top = 14.dp)
            .clip(CircleShape)
            .background(UcColors.glassOnVideo)
            .border(1.dp, UcColors.glassLine, CircleShape)
            .padding(start = 6.dp, end = 14.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier.size(30.dp).clip(CircleShape).background(UcColors.brandGradient),
            contentAlignment = Alignment.Center
        ) {
            // Initials only for named parties; blank or dial-string parties get the generic icon.
            if (state.party.isNotBlank() && !state.party.all { it.isDigit() || it in "+*# " }) {
                // A party such as "+1 555 0100" uses only digits, '+' and spaces, so it gets the
                // icon; "Front Desk" reaches initialsOf.
                Text(
                    initialsOf(state.party),
                    color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold
                )
            } else {
                Icon(Icons.Filled.Person, null, Modifier.size(16.dp), tint = Color.White)
            }
        }
        Spacer(Modifier.width(8.dp))
        Column {
            // With a group, the title is always "Group call"; otherwise it is the party, or
            // "Unknown" when that is blank.
            Text(
                group?.let { "Group call" } ?: state.party.ifBlank { "Unknown" },
                color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1
            )
            // Without a group, the subtitle is the status line, or "Video" when blank, followed by
            // " · HD".
            Text(
                group?.let {
                    // Blank parts are dropped before joining, so no stray separators appear; 3
                    // joined, 0 ringing and a blank status give "3 in the call".
                    listOf(
                        "${it.joined} in the call",
                        if (it.ringing > 0) "${it.ringing} ringing" else "",
                        statusLine(state)
                    ).filter { s -> s.isNotBlank() }.joinToString(" · ")
                } ?: "${statusLine(state).ifBlank { "Video" }} · HD",
                color = Color.White.copy(alpha = 0.78f),
                fontSize = 11.sp
            )
        }
    }
}
