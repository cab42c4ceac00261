/*
 * Renders the Meetings tab, where the user creates meetings, joins one by code or link, and
 * browses past meetings. MeetingsRoot collects the view model's flows, boots it once, refreshes
 * the list when it becomes ready, and then shows a spinner, a not-available notice, or a scrolling
 * list. Remembered screen state holds the title text, code text, last created meeting and a local
 * notice, and is passed into the panel composables. The notice and the view model's error share
 * one row. Top-level helpers format times and durations, share a link through the system chooser,
 * and open MeetingActivity for a code.
 */
package com.obrilix.softphone.messaging

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VideoCall
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrilix.softphone.ui.theme.UcColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Meeting code of the form xxx-xxxx-xxx, matched case-insensitively.
internal val CODE = Regex("([a-z]{3}-[a-z]{4}-[a-z]{3})", RegexOption.IGNORE_CASE)

// Date and time labels for meeting rows.
internal fun whenText(ms: Long): String = SimpleDateFormat("MMM d, h:mm a", Locale.getDefault()).format(Date(ms))
/**
 * Returns an empty string for a null time, so a missing start time renders as nothing; otherwise
 * it gives an hour and minute label in the device locale.
 */
internal fun clock(ms: Long?): String = if (ms == null) "" else SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(ms))

/**
 * Rounds seconds to the nearest minute by adding 30 before integer division: 29 s gives 0 and
 * "under a minute", 89 s gives 1 and "1 min", and 3629 s gives 60 and "1 h 0 min". Negative input
 * also ends up as "under a minute".
 */
internal fun span(s: Int): String {
    val m = (s + 30) / 60
    return if (m < 1) "under a minute" else if (m < 60) "$m min" else "${m / 60} h ${m % 60} min"
}

/**
 * Builds a plain-text send intent whose text quotes the title and ends with the link, then wraps
 * it in a chooser so the user picks the target app.
 */
internal fun share(ctx: Context, title: String, link: String) {
    // Share the meeting link via the Android share sheet.
    val send = Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, "Join my meeting \"$title\": $link")
    // Any exception thrown while starting the chooser is caught and discarded, so a share that
    // cannot start leaves the screen unchanged.
    runCatching { ctx.startActivity(Intent.createChooser(send, "Share meeting link")) }
}

/**
 * Turns a meeting code into the page URL that the view model builds and opens it in
 * MeetingActivity from this context. The Join buttons in meetingsRootOwnItems all reach it through
 * its local join helper.
 */
internal fun Context.joinMeeting(model: MessagingViewModel, code: String) {
    MeetingActivity.open(this, model.meetingPageUrl(code))
}

/** The Meetings tab: create, join and list meetings. Joining opens the meeting page in [MeetingActivity]. */
@Composable
fun MeetingsRoot(vm: MessagingViewModel) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Each view-model flow is collected as Compose state, so every new value recomposes this
    // screen.
    val ready by vm.ready.collectAsState()
    // Availability is treated as three-valued: null while unknown, false when the server offers no
    // meetings, and true to show the list. The when below branches on exactly these cases.
    val available by vm.meetingsAvailable.collectAsState()
    val meetingsList by vm.meetings.collectAsState()
    // Kept as the State object rather than unwrapped, and handed to each list row, so its value is
    // read there.
    val summary = vm.meetingSummary.collectAsState()
    val modelError by vm.error.collectAsState()

    // remember keeps these values across recompositions only. They start empty again whenever
    // MeetingsRoot leaves composition and re-enters it.
    val title = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val created = remember { mutableStateOf<MeetingRow?>(null) }
    // Dismissible notice shown above the meeting list.
    val note = remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so boot runs once each time this screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.boot() }
    // Re-runs whenever ready changes and refreshes only when it is true. The list is fetched after
    // boot reports ready, and fetched again if ready later goes false and then back to true.
    LaunchedEffect(ready) { if (ready) vm.refreshMeetings() }

    // Shared colours for the text fields on this screen.
    val colors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = UcColors.ink, unfocusedTextColor = UcColors.ink,
        focusedContainerColor = UcColors.surfaceInput, unfocusedContainerColor = UcColors.surfaceInput,
        cursorColor = UcColors.brand, focusedBorderColor = UcColors.brand,
        unfocusedBorderColor = UcColors.surfaceBorder,
    )

    Surface(modifier = Modifier.fillMaxSize(), color = UcColors.surface) {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            Text(
                "Meetings",
                color = UcColors.ink,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 14.dp, bottom = 8.dp),
            )
            HorizontalDivider(color = UcColors.surfaceBorder)

            when {
                // Show a spinner until readiness and meeting availability are both known.
                !ready || available == null -> Box(
                    modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator(color = UcColors.brand) }

                // Reached only when ready is true and availability is known to be false. It shows
                // a static explanation with no way to retry.
                available == false -> Box(
                    modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center,
                ) {
                    Column(
                        modifier = Modifier.padding(28.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(
                            Icons.Filled.VideoCall, contentDescription = null,
                            tint = UcColors.inkFaint, modifier = Modifier.size(46.dp),
                        )
                        Spacer(Modifier.height(12.dp))
                        Text("Meetings aren't available", color = UcColors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "The server this phone is signed in to does not offer meetings.",
                            color = UcColors.inkDim, fontSize = 13.sp,
                        )
                    }
                }

                else -> {
                    // All remaining content sits in one lazy list, so the panels scroll together
                    // with the meeting rows.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(14.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // ─── New meeting ───
                        item { NewMeetingPanel(colors, vm, title, created, context) }

                        // ─── Join by code or link ───
                        item { JoinByCodePanel(colors, context, vm, code, note) }

                        // ─── Error or notice ───
                        // The view model's error is shown in preference to the notice.
                        (modelError ?: note.value)?.let { msg ->
                            item { ErrorRow(msg, vm, note) }
                        }

                        // ─── My meetings ───
                        item { Text("My meetings", color = UcColors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
                        // The placeholder is added only for an empty list; the "My meetings"
                        // header above it is shown either way.
                        if (meetingsList.isEmpty()) item { Text("No meetings yet.", color = UcColors.inkDim, fontSize = 13.sp) }
                        // Rows are keyed by meeting code, so codes must be unique within the list,
                        // because LazyColumn rejects duplicate keys. Each row receives only its
                        // index and looks itself up in meetingsList.
                        items(meetingsList.size, key = { meetingsList[it].code }) { index ->
                            MeetingsItemContent(meetingsList, context, vm, clipboard, note, summary, index)
                        }
                    }
                }
            }
        }
    }
}

/**
 * MeetingsScreen's own list items: create, join by code, notice and "My meetings" rows. MeetingsRoot
 * draws these with NewMeetingPanel, JoinByCodePanel, ErrorRow and MeetingsItemContent instead, so
 * nothing calls this.
 */
@Suppress("unused")
private fun LazyListScope.meetingsRootOwnItems(
    vm: MessagingViewModel,
    context: Context,
    clipboard: ClipboardManager,
    colors: TextFieldColors,
    titleState: MutableState<String>,
    codeState: MutableState<String>,
    createdState: MutableState<MeetingRow?>,
    noteState: MutableState<String?>,
    modelError: String?,
    meetingsList: List<MeetingRow>,
    summaryState: State<Pair<String, MeetingSummary>?>,
) {
    // Delegating these locals to the passed-in MutableState objects means that assigning them
    // inside click handlers writes straight to that state and triggers recomposition.
    var title by titleState
    var code by codeState
    var created by createdState
    var note by noteState
    val summary by summaryState

    // Every Join button in these items goes through this helper, so each one uses the same view
    // model and context.
    fun join(code: String) {
        context.joinMeeting(vm, code)
    }

    // ─── New meeting ───
    item {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = title,
                onValueChange = { title = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                placeholder = { Text("Meeting title") },
                colors = colors,
            )
            // Whatever createMeeting hands back replaces the previous result. A
            // null hides the link, Join and Share controls below. The title is
            // trimmed but not checked, so an empty title is passed on as is.
            Button(onClick = { vm.createMeeting(title.trim()) { created = it } }) { Text("New meeting") }
            // The link is rebuilt from the created row's code on each recomposition. Join uses the
            // row's code, and Share sends its title with that link.
            created?.let { row ->
                val link = vm.meetingPageUrl(row.code)
                Text(link, color = UcColors.inkDim, fontSize = 13.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { join(row.code) }) { Text("Join") }
                    TextButton(onClick = { share(context, row.title, link) }) { Text("Share") }
                }
            }
        }
    }

    // ─── Join by code or link ───
    item {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedTextField(
                value = code,
                onValueChange = { code = it },
                modifier = Modifier.weight(1f),
                singleLine = true,
                placeholder = { Text("Code or link") },
                colors = colors,
            )
            // The regex search finds the first code anywhere in the typed text, so a pasted
            // sentence or link also works. For example, "Join ABC-DEFG-HIJ" yields ABC-DEFG-HIJ,
            // which is lowercased before joining. With no match, only the notice is set and
            // nothing opens.
            Button(onClick = {
                val found = CODE.find(code)?.value
                if (found == null) note = "That doesn't look like a meeting code." else join(found.lowercase())
            }) { Text("Join") }
        }
    }

    // ─── Error or notice ───
    (modelError ?: note)?.let { msg ->
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(msg, color = UcColors.ink, fontSize = 13.sp, modifier = Modifier.weight(1f))
                // Dismiss clears both sources at once. If only the notice were cleared, a pending
                // view-model error would keep the row showing.
                TextButton(onClick = {
                    note = null
                    vm.error.value = null
                }) { Text("Dismiss") }
            }
        }
    }

    // ─── My meetings ───
    item { Text("My meetings", color = UcColors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
    if (meetingsList.isEmpty()) item { Text("No meetings yet.", color = UcColors.inkDim, fontSize = 13.sp) }
    // Rows are keyed by code, so duplicate codes in meetingsList are rejected here just as in
    // MeetingsRoot's list.
    items(meetingsList, key = { it.code }) { row ->
        val link = vm.meetingPageUrl(row.code)
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(row.title, color = UcColors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text("${whenText(row.createdAt)} · ${row.code}", color = UcColors.inkDim, fontSize = 12.sp)
            // A meeting's length shows once it has both started and ended.
            row.endedAt?.let { end -> row.startedAt?.let { ((end - it) / 1000).toInt() } }?.let { secs ->
                Text("${clock(row.startedAt)} · ${span(secs)}", color = UcColors.inkDim, fontSize = 12.sp)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = { join(row.code) }) { Text("Join") }
                // Copies the link and sets the notice. The notice appears in the message row only
                // while the view model has no error of its own.
                TextButton(onClick = {
                    clipboard.setText(AnnotatedString(link))
                    note = "Link copied"
                }) { Text("Copy link") }
                TextButton(onClick = { share(context, row.title, link) }) { Text("Share") }
                // Asks the view model to toggle the summary for this code; whatever it shows comes
                // from the summary state read below.
                TextButton(onClick = { vm.toggleSummary(row.code) }) { Text("Notes") }
            }
            // A single summary is held at a time, paired with its meeting code, and it renders
            // only under the row whose code matches. For example, 125 seconds shows as "2 min",
            // followed by the attendee names joined with commas.
            summary?.takeIf { it.first == row.code }?.second?.let { s ->
                Text("${span(s.durationSeconds)} · ${s.attendees.joinToString { it.name }}", color = UcColors.ink, fontSize = 13.sp)
            }
        }
    }
}
