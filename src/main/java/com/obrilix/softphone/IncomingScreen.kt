package com.obrilix.softphone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrilix.softphone.ui.CallUiState
import com.obrilix.softphone.ui.theme.UcColors

/**
 * A ringing incoming call: who is calling, then decline or answer. A caller who offers video can
 * also be answered with video; [onAnswer] is told whether to.
 */
@Composable
fun IncomingScreen(state: CallUiState, onAnswer: (Boolean) -> Unit, onDecline: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .padding(horizontal = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.weight(1f))
        CallAvatar(state.party, 112.dp)
        Spacer(Modifier.height(18.dp))
        CallPartyTitle(state, 28.sp)
        Spacer(Modifier.height(6.dp))
        Text(
            if (state.remoteOffersVideo) "Incoming video call" else "Incoming call",
            color = UcColors.brandLight, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.weight(1.4f))
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 36.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RoundCallButton(Icons.Filled.CallEnd, "Decline", UcColors.red, onDecline)
            if (state.remoteOffersVideo) {
                RoundCallButton(Icons.Filled.Videocam, "Answer with video", UcColors.green) { onAnswer(true) }
            }
            RoundCallButton(Icons.Filled.Call, "Answer", UcColors.green) { onAnswer(false) }
        }
    }
}

/** The caller's name (or number) in large type, with the number under a name, not under itself. */
@Composable
internal fun CallPartyTitle(state: CallUiState, size: TextUnit) {
    Text(
        state.party.ifBlank { "Unknown" },
        color = UcColors.ink, fontSize = size, fontWeight = FontWeight.Bold,
        maxLines = 1, overflow = TextOverflow.Ellipsis,
    )
    if (state.partyNumber.isNotBlank() && state.partyNumber != state.party) {
        Text(state.partyNumber, color = UcColors.inkDim, fontSize = 15.sp)
    }
}
