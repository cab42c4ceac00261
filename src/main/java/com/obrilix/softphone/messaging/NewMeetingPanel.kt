/*
 * Renders a card, placed as one item in a lazy list, where the user types an optional meeting
 * title, asks the view model to create a meeting, and then acts on the result. The text field
 * writes into the caller's title state. The create button hands the trimmed title to
 * createMeeting, and its callback stores the returned meeting in the caller's created state. While
 * that state is non-null, an inner card shows the meeting's name and link, with buttons to join by
 * code or share the link. The panel keeps no state of its own and redraws only from the two
 * passed-in MutableState values.
 */
package com.obrilix.softphone.messaging

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.VideoCall
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrilix.softphone.ui.theme.UcColors

/**
 * Both states are passed in by the caller, so whoever owns them decides how long the title and
 * result last.
 * Being an extension on LazyItemScope, this renders as one item inside a lazy list.
 */
@Composable
internal fun LazyItemScope.NewMeetingPanel(
    fieldColors: TextFieldColors,
    vm: MessagingViewModel,
    titleState: MutableState<String>,
    createdState: MutableState<MeetingRow?>,
    ctx: Context,
) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(UcColors.surfaceRaised).padding(14.dp),
    ) {
        Text("Start a meeting", color = UcColors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        // Every edit is cut to its first 80 characters, so pasting a 120-character title keeps
        // only 80. The cap applies before trimming, so leading and trailing spaces count toward
        // it.
        OutlinedTextField(
            value = titleState.value,
            onValueChange = { titleState.value = it.take(80) },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Meeting title (optional)", color = UcColors.inkFaint, fontSize = 13.sp) },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = fieldColors,
        )
        Spacer(Modifier.height(8.dp))
        // The title is trimmed before it is sent, so a field holding only spaces reaches
        // createMeeting as an empty string.
        Button(
            onClick = {
                vm.createMeeting(titleState.value.trim()) { created ->
                    createdState.value = created
                    // The title is cleared only inside the callback, so the typed text stays in
                    // the field until a created meeting comes back.
                    titleState.value = ""
                }
            },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = UcColors.brand),
            content = {
                Icon(Icons.Outlined.VideoCall, null, tint = Color.White)
                Spacer(Modifier.width(6.dp))
                Text("Create meeting link", fontSize = 13.sp)
            },
        )
        // The result card is shown only while createdState holds a meeting. A later create
        // replaces it, and setting the state back to null hides it.
        createdState.value?.let { meeting ->
                Spacer(Modifier.height(10.dp))
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(UcColors.brandFaint)
                        .padding(12.dp),
                ) {
                    // A blank title on the returned meeting shows as "Meeting is ready" instead of
                    // a heading with an empty name.
                    Text(
                        (meeting.title.ifBlank { "Meeting" }) + " is ready",
                        color = UcColors.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    )
                    Text(meeting.link, color = UcColors.inkDim, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                    Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Join passes the meeting's code, not its link, together with the view
                        // model, to joinMeeting.
                        Button(
                            onClick = { ctx.joinMeeting(vm, meeting.code) },
                            colors = ButtonDefaults.buttonColors(containerColor = UcColors.brand),
                            content = {
                                Icon(Icons.Outlined.VideoCall, null, tint = Color.White)
                                Spacer(Modifier.width(4.dp))
                                Text("Join", fontSize = 12.sp)
                            },
                        )
                        // Share uses the same blank-title fallback as the heading, so the shared
                        // name matches what the card shows.
                        OutlinedButton(
                            onClick = { share(ctx, meeting.title.ifBlank { "Meeting" }, meeting.link) },
                            content = {
                                Icon(Icons.Outlined.Share, null, tint = UcColors.ink, modifier = Modifier.size(16.dp))
                                Spacer(Modifier.width(4.dp))
                                Text("Share", fontSize = 12.sp, color = UcColors.ink)
                            },
                        )
                    }
                }
            }
    }
}
