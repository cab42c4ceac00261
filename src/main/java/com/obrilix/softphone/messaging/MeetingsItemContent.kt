/*
 * Renders one meeting card from the row at index: a title, a metadata line, action buttons, and an
 * optional attendance summary. Button clicks go to the view model, the clipboard, the shared note
 * state, or action objects built from the row and context. The summary state holds a meeting code
 * paired with its details. A card shows the summary panel only when that code matches its own.
 */
package com.obrilix.softphone.messaging

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrilix.softphone.ui.theme.UcColors

/**
 * One meeting card in the meetings list, with its actions and the optional summary.
 * Reading summary.value here makes every card recompose when the shown summary changes, so the
 * button label and panel stay in step.
 */
@Composable
internal fun LazyItemScope.MeetingsItemContent(
    items: List<MeetingRow>,
    context: Context,
    viewModel: MessagingViewModel,
    clipboard: ClipboardManager,
    note: MutableState<String?>,
    summary: State<Pair<String, MeetingSummary>?>,
    index: Int,
) {
    // index must lie within items, or this lookup throws before anything is drawn.
    val row = items[index]
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
            .background(UcColors.surfaceRaised).padding(14.dp),
    ) {
        Text(
            row.title, color = UcColors.ink, fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold, maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Optional parts drop out cleanly. For example, code "ABC", mine, 3 people and ended gives
        // "ABC · <when> · you are the host · 3 attended · ended". With people at 0, the attendance
        // part is left out.
        Text(
            row.code + " · " + whenText(row.createdAt) + " · " +
                    (if (row.mine) "you are the host" else "host ${row.hostExt}") +
                    (if (row.people > 0) " · ${row.people} attended" else "") +
                    (if (row.endedAt != null) " · ended" else ""),
            color = UcColors.inkFaint, fontSize = 12.sp,
        )
        Row(
            modifier = Modifier.padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // End, Re-open and Copy note appear only while endedAt is null, so an ended meeting
            // offers just the link buttons below.
            if (row.endedAt == null) {
                TextButton(onClick = { viewModel.endMeeting(row.code) }) {
                    Text("End", color = UcColors.red)
                }
                TextButton(onClick = { context.joinMeeting(viewModel, row.code) }) {
                    Text("Re-open", color = UcColors.brand)
                }
                // The copied text always says "in progress", which is true only inside this
                // open-meeting branch. Setting note lets the caller show a confirmation.
                TextButton(onClick = {
                    clipboard.setText(AnnotatedString(
                        "${row.title} (${row.code}) — in progress."))
                    note.value = "Meeting postcard copied."
                }) { Text("Copy note", color = UcColors.brand) }
            }
            // The summary toggle is offered only once the meeting has a start time.
            if (row.startedAt != null) TextButton(onClick = ToggleSummaryAction(viewModel, row)) {
                SummaryToggleLabel(row, summary)
            }
        }
        // Copy and Share hand on the server's link, which carries no token.
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            TextButton(onClick = meetingJoinAction(row, context, viewModel)) { Text("Join", color = UcColors.brand) }
            TextButton(onClick = CopyMeetingLinkAction(clipboard, row, note)) { Text("Copy link", color = UcColors.brand) }
            TextButton(onClick = ShareMeetingAction(context, row)) { Text("Share", color = UcColors.brand) }
        }
        // The state is read once into a local, so the null check and the uses below see the same
        // pair.
        val shownSummary = summary.value
        // Only cards whose code equals the pair's first element show the panel. Every other card
        // skips it.
        if (shownSummary != null && shownSummary.first == row.code) {
            val details = shownSummary.second
            HorizontalDivider(color = UcColors.surfaceBorder)
            // A missing start reads "Not started" and a missing end reads "still running".
            // Turned-away guests are mentioned only when the count is above zero.
            val startedText = details.startedAt
                ?.let { "Started ${clock(it)}" } ?: "Not started"
            Text(
                startedText + (details.endedAt?.let { " · ended ${clock(it)}" }
                    ?: " · still running") +
                        " · ${span(details.durationSeconds)}" +
                        (if (details.turnedAway > 0) " · ${details.turnedAway} not let in" else ""),
                color = UcColors.inkFaint, fontSize = 12.sp,
                modifier = Modifier.padding(top = 8.dp),
            )
            // Each attendee gets one row. A null ext is shown as "guest", and only a role of
            // exactly "host" adds the host tag.
            details.attendees.forEach { attendee ->
                Row(modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) {
                    // The weight makes the name fill the space left by the times text and cut off
                    // with an ellipsis, so the times stay visible.
                    Text(
                        attendee.name + " · " + (attendee.ext ?: "guest") +
                                (if (attendee.role == "host") " · host" else ""),
                        color = UcColors.ink, fontSize = 13.5.sp, maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    // stillIn takes precedence over lastLeft. If neither applies, only the
                    // first-join time and the duration are shown.
                    Text(
                        clock(attendee.firstJoined)
                            + (if (attendee.stillIn) " – still in"
                            else attendee.lastLeft?.let { " – " + clock(it) } ?: "")
                            + " · " + span(attendee.seconds),
                        color = UcColors.inkFaint, fontSize = 12.sp,
                    )
                }
            }
        }
    }
}
