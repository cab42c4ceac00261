/*
 * Renders one call-history entry as a row in a lazy list. The caller passes the whole list plus an
 * index, and the formatter used for the start time. The entry's direction picks an arrow icon and
 * tint. The row holds that icon, a clickable text column and a round dial button. Both callbacks
 * receive the same entry.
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
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallMade
import androidx.compose.material.icons.filled.CallMissed
import androidx.compose.material.icons.filled.CallReceived
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrilix.softphone.CallHistoryStore
import com.obrilix.softphone.ui.theme.UcColors

import java.text.SimpleDateFormat
import java.util.Date

// One row of the call history read from the CallHistoryStore. Shows direction (arrow) + duration +
// exact time. Tapping the text picks the entry; the round button dials it.
@Composable
internal fun LazyItemScope.RecentsItemContent(
        items: List<CallHistoryStore.Entry>,
        index: Int,
        onPick: (CallHistoryStore.Entry) -> Unit,
        onDial: (CallHistoryStore.Entry) -> Unit,
        fmt: SimpleDateFormat,
) {
        // The index must lie within the bounds of items, otherwise the list lookup throws
        // IndexOutOfBoundsException.
        val e = items[index]
        // The when has no else branch, so it must cover every Direction value to compile as an
        // expression. Destructuring the resulting Pair yields the icon and its tint.
        val (icon, tint) =
                when (e.direction) {
                    CallHistoryStore.Direction.Outgoing ->
                            Icons.Filled.CallMade to UcColors.green
                    CallHistoryStore.Direction.Incoming ->
                            Icons.Filled.CallReceived to UcColors.brandLight
                    // Missed calls use the same red as the party name below, so they stand out in
                    // both places.
                    CallHistoryStore.Direction.Missed ->
                            Icons.Filled.CallMissed to UcColors.red
                }
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, Modifier.size(20.dp), tint = tint)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives this column the width left after the icon, the 12dp spacer and the
            // 40dp button. Only this column calls onPick; the direction icon is not clickable.
            Column(Modifier.weight(1f).clickable { onPick(e)
            }) {
                // Prominent: the party. Small, dim: the extension number, time and duration.
                Text(
                        e.party,
                        color = if (e.direction == CallHistoryStore.Direction.Missed) UcColors.red else UcColors.ink,
                        fontSize = 16.sp,
                )
                // A number that is empty or whitespace-only drops the whole "Ext … · " prefix, so
                // the line starts with the time.
                val ext = if (e.number.isNotBlank()) "Ext ${e.number} · " else ""
                // Date takes epoch milliseconds, so startedAt is read that way. The pattern and
                // time zone come from the caller's fmt.
                Text("$ext${fmt.format(Date(e.startedAt))} · ${e.durationMs / 1000}s",
                        color = UcColors.inkFaint, fontSize = 12.sp)
            }
            // One-tap dial-out.
            Box(
                    Modifier.size(40.dp).background(UcColors.greenFaint, CircleShape).clickable { onDial(e) },
                    contentAlignment = Alignment.Center,
            ) { Icon(Icons.Filled.Call, "Call", Modifier.size(18.dp), tint = UcColors.green) }
        }
}
