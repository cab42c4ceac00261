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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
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

/** A person in a list: avatar initial with an online dot, title, subtitle with the presence text,
 *  and a round call button. Tapping the text is onClick; the button is onCall. */
@Composable
fun ContactRow(
    title: String,
    subtitle: String,
    online: Boolean,
    presence: String,
    onClick: () -> Unit,
    onCall: () -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Box {
            Box(
                Modifier.size(42.dp).background(UcColors.brandGradient, CircleShape),
                contentAlignment = Alignment.Center,
            ) { Text(title.take(1).uppercase(), color = Color.White, fontWeight = FontWeight.Bold) }
            // A 2dp ring of surfaceRaised sets the dot apart from the avatar.
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .size(12.dp)
                    .background(UcColors.surfaceRaised, CircleShape)
                    .padding(2.dp)
                    .background(if (online) UcColors.green else UcColors.inkFaint, CircleShape),
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f).clickable(onClick = onClick)) {
            Text(title, color = UcColors.ink, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // presence may be empty, and then only the subtitle shows.
            Text(
                listOf(subtitle, presence).filter { it.isNotBlank() }.joinToString(" · "),
                color = UcColors.inkFaint,
                fontSize = 12.sp,
            )
        }
        Box(
            Modifier.size(40.dp).background(UcColors.greenFaint, CircleShape).clickable(onClick = onCall),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Filled.Call, "Call", Modifier.size(18.dp), tint = UcColors.green) }
    }
}
