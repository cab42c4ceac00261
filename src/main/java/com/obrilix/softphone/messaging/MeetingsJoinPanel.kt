/*
 * Renders a card where the user types or pastes a meeting code or link and joins that meeting. The
 * text field reads and writes the caller's code state, and the Join button is the only place that
 * validates it. On click, the code is pulled out with the CODE pattern and lowercased. If nothing
 * matches, a hint is written into the caller's error state. Otherwise the error is cleared, the
 * field is emptied and joinMeeting starts the join.
 */
package com.obrilix.softphone.messaging

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrilix.softphone.ui.theme.UcColors

@Composable
internal fun JoinByCodePanel(
    fieldColors: TextFieldColors,
    context: Context,
    model: MessagingViewModel,
    code: MutableState<String>,
    error: MutableState<String?>,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(UcColors.surfaceRaised)
            .padding(14.dp),
    ) {
        Text("Join with a code or link", color = UcColors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Every keystroke is stored unfiltered, so a full pasted link stays intact until Join
            // is pressed.
            OutlinedTextField(
                value = code.value,
                onValueChange = { value: String -> code.value = value },
                modifier = Modifier.weight(1f),
                placeholder = meetingCodePlaceholder,
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = fieldColors,
            )
            Spacer(Modifier.width(8.dp))
            Button(
                onClick = {
                    // The first capture group of CODE holds the meeting code.
                    val parsed = CODE.find(code.value)?.groupValues?.get(1)?.lowercase()
                    if (parsed == null) {
                        // The typed text is left in the field so the user can correct it.
                        error.value = "That does not look like a meeting code (for example abc-defg-hij)."
                    } else {
                        // The parsed value is already held locally, so emptying the field before
                        // the join does not lose the code.
                        error.value = null
                        code.value = ""
                        context.joinMeeting(model, parsed)
                    }
                },
                colors = ButtonDefaults.buttonColors(containerColor = UcColors.surfaceOverlay),
                content = joinButtonLabel,
            )
        }
        Text(
            "Colleagues walk straight in. Guests from outside wait until the host lets them in.",
            modifier = Modifier.padding(top = 6.dp),
            color = UcColors.inkFaint,
            fontSize = 12.sp,
        )
    }
}
