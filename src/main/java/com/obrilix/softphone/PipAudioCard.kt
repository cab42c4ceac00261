/*
 * Draws a compact audio-call card, centred in all the space it is given with 8dp padding: a 44dp
 * avatar for the party, the party's name in bold 13sp type, and the call status in 11sp type below
 * it. It keeps no state of its own and reads only the call state it is passed.
 */
package com.obrilix.softphone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrilix.softphone.ui.CallUiState
import com.obrilix.softphone.ui.theme.UcColors

/** An audio call in the picture-in-picture window: the party and how the call stands. */
@Composable
fun PipAudioCard(state: CallUiState) {
    Column(
        modifier = Modifier.fillMaxSize().padding(8.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The avatar gets the raw party even when it is blank, while the name line below
        // substitutes "Unknown".
        CallAvatar(state.party, 44.dp)
        Spacer(Modifier.height(6.dp))
        Text(
            state.party.ifBlank { "Unknown" },
            color = UcColors.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // The status is drawn at 11sp, a step smaller than the 13sp name above it.
        CallStatusText(state, 11.sp)
    }
}
