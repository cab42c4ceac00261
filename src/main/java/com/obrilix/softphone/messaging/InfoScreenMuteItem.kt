/*
 * Draws one tappable row of the conversation info list that shows whether notifications are muted
 * and toggles that setting. Each tap calls vm.setMuted with the opposite of conv.myMuted. The
 * On/Off label reads conv.myMuted directly, so it changes only when a recomposition supplies an
 * updated conv. A divider follows to separate the row from the next item.
 */
package com.obrilix.softphone.messaging

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrilix.softphone.ui.theme.UcColors

@Composable
internal fun LazyItemScope.InfoScreenMuteItem(
    vm: MessagingViewModel,
    conv: Conversation
) {
    // The clickable modifier comes before the padding, so the padded area also responds to taps.
    Row(
        modifier = Modifier.fillMaxWidth().clickable { vm.setMuted(!conv.myMuted) }
            .padding(horizontal = 18.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("Mute notifications", color = UcColors.ink, fontSize = 15.sp, modifier = Modifier.weight(1f))
        // The muted state shows "On" in the brand accent colour, while "Off" uses the faint text
        // colour.
        Text(
            if (conv.myMuted) "On" else "Off",
            color = if (conv.myMuted) UcColors.brandLight else UcColors.inkFaint,
            fontWeight = FontWeight.SemiBold
        )
    }
    HorizontalDivider(color = UcColors.surfaceBorder)
}
