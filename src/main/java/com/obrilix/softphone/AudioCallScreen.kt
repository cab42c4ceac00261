package com.obrilix.softphone

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PhoneForwarded
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

import com.obrilix.softphone.ui.AudioRoute
import com.obrilix.softphone.ui.CallPhase
import com.obrilix.softphone.ui.CallUiState
import com.obrilix.softphone.ui.GroupCallPanel
import com.obrilix.softphone.ui.GroupParticipant
import com.obrilix.softphone.ui.QualityChip
import com.obrilix.softphone.ui.initialsOf
import com.obrilix.softphone.ui.theme.UcColors

/**
 * The audio call: who the call is with and how it stands, the controls (mute, keypad, audio
 * route, hold, video, record, transfer) and hang-up. The consult of an attended transfer shows
 * in a bar with swap, complete and cancel; the transfer number is typed in a panel in place of the
 * controls. The quality chip opens the in-call diagnostics.
 */
@Composable
fun AudioCallScreen(
    state: CallUiState,
    onHangup: () -> Unit,
    onToggleMute: (Boolean) -> Unit,
    onRouteChanged: (AudioRoute) -> Unit,
    onToggleHold: () -> Unit,
    onToggleVideo: (Boolean) -> Unit,
    onTransfer: (String) -> Unit,
    onAttendedTransfer: (String) -> Unit,
    onConsultSwap: () -> Unit,
    onConsultComplete: () -> Unit,
    onConsultCancel: () -> Unit,
    onToggleRecord: () -> Unit,
    onDtmf: (Char) -> Unit,
    groupActions: GroupActions,
    onDiag: () -> Unit,
) {
    var keypadOpen by remember { mutableStateOf(false) }
    var transferOpen by remember { mutableStateOf(false) }
    var adding by remember { mutableStateOf(false) }
    val confirmRemove = remember { mutableStateOf<GroupParticipant?>(null) }
    // The digits sent while the keypad is open, shown in place of the status line.
    var sent by remember { mutableStateOf("") }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .padding(horizontal = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(Modifier.fillMaxWidth().padding(top = 12.dp)) {
            QualityChip(state.tier, onClick = onDiag)
        }
        Spacer(Modifier.weight(1f))
        // A group call shows its roster in the avatar's place, scrolling within the room the
        // controls leave; the host's remove asks first.
        val group = state.group
        if (group != null) {
            GroupCallPanel(group, onRemove = { confirmRemove.value = it }, modifier = Modifier.weight(3f, fill = false))
        } else {
            CallAvatar(state.party, 96.dp)
        }
        Spacer(Modifier.height(16.dp))
        CallPartyTitle(state, 26.sp)
        Spacer(Modifier.height(6.dp))
        if (keypadOpen && sent.isNotEmpty()) {
            Text(sent, color = UcColors.ink, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        } else {
            CallStatusText(state, 15.sp)
        }
        if (state.recording) {
            Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.FiberManualRecord, null, Modifier.size(10.dp), tint = UcColors.red)
                Spacer(Modifier.width(6.dp))
                Text("Recording", color = UcColors.red, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        state.consultPhase?.let { phase ->
            ConsultBar(state, phase, onConsultSwap, onConsultComplete, onConsultCancel)
        }
        Spacer(Modifier.weight(1f))
        if (keypadOpen) {
            // The dialer's keypad, sending each key as a DTMF tone; there is no "+" to hold for.
            Keypad(onKey = { d ->
                sent += d
                onDtmf(d[0])
            }, onHoldZero = {})
        } else if (transferOpen) {
            TransferPanel(
                onBlind = { transferOpen = false; onTransfer(it) },
                onConsult = { transferOpen = false; onAttendedTransfer(it) },
                onDismiss = { transferOpen = false },
            )
        } else {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                CallControl(
                    if (state.muted) Icons.Filled.MicOff else Icons.Filled.Mic,
                    if (state.muted) "Unmute" else "Mute",
                    on = state.muted,
                    onClick = { onToggleMute(!state.muted) },
                )
                CallControl(Icons.Filled.Dialpad, "Keypad", on = false, onClick = { keypadOpen = true })
                AudioRouteButton(state, onRouteChanged)
            }
            Spacer(Modifier.height(14.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                CallControl(
                    if (state.held) Icons.Filled.PlayArrow else Icons.Filled.Pause,
                    if (state.held) "Resume" else "Hold",
                    on = state.held,
                    onClick = onToggleHold,
                )
                CallControl(Icons.Filled.Videocam, "Video", on = false, onClick = { onToggleVideo(true) })
                CallControl(Icons.Filled.FiberManualRecord, "Record", on = state.recording, onClick = onToggleRecord)
            }
            Spacer(Modifier.height(14.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                CallControl(Icons.AutoMirrored.Filled.PhoneForwarded, "Transfer", on = false, onClick = { transferOpen = true })
                // Hidden where the server can't add people, and once the group is full.
                if (state.addSupported && state.group?.hasRoom != false) {
                    CallControl(Icons.Filled.PersonAdd, "Add", on = false, onClick = { adding = true })
                }
            }
        }
        Spacer(Modifier.height(20.dp))
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 20.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The keypad closes from the left slot; the right one balances it.
            Box(
                Modifier.size(56.dp).clip(CircleShape).clickable(enabled = keypadOpen) { keypadOpen = false },
                contentAlignment = Alignment.Center,
            ) {
                if (keypadOpen) Icon(Icons.Filled.Close, "Hide keypad", Modifier.size(24.dp), tint = UcColors.inkDim)
            }
            RoundCallButton(Icons.Filled.CallEnd, "Hang up", UcColors.red) { hangUp(state.group, groupActions, onHangup) }
            Spacer(Modifier.size(56.dp))
        }
    }
    if (adding) AddPersonSheet(state.group, groupActions, onClose = { adding = false })
    ConfirmRemoveDialog(confirmRemove, groupActions.onRemove)
}

/** The consult leg of an attended transfer: who is consulted and how far it got, with the actions. */
@Composable
private fun ConsultBar(state: CallUiState, phase: String, onSwap: () -> Unit, onComplete: () -> Unit, onCancel: () -> Unit) {
    val who = state.consultParty
    val line = when (phase) {
        "dialing" -> "Calling $who\u2026"
        "ringing" -> "$who is ringing"
        // After a swap the main call is the audible one and the consulted party waits.
        "connected" -> if (state.consultActive) "Talking to $who" else "$who on hold"
        "failed" -> "$who could not be reached"
        else -> who
    }
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 18.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(UcColors.surfaceRaised)
            .border(1.dp, UcColors.surfaceBorder, RoundedCornerShape(16.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        Text("Attended transfer", color = UcColors.inkFaint, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Text(line, color = UcColors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            TextButton(onClick = onSwap) { Text("Swap") }
            TextButton(onClick = onComplete) { Text("Complete") }
            TextButton(onClick = onCancel) { Text("Cancel", color = UcColors.red) }
        }
    }
}

/** Asks for the number to transfer to: straight away (blind) or after talking to them (consult). */
@Composable
private fun TransferPanel(onBlind: (String) -> Unit, onConsult: (String) -> Unit, onDismiss: () -> Unit) {
    var number by remember { mutableStateOf("") }
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(UcColors.surfaceRaised)
            .padding(16.dp),
    ) {
        Text("Transfer call", color = UcColors.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = number,
            onValueChange = { number = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Number") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        )
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onDismiss) { Text("Cancel") }
            TextButton(onClick = { onConsult(number) }, enabled = number.isNotBlank()) { Text("Consult first") }
            TextButton(onClick = { onBlind(number) }, enabled = number.isNotBlank()) { Text("Transfer now") }
        }
    }
}

/** One labelled round control of the call screen, lit while [on]. */
@Composable
internal fun CallControl(icon: ImageVector, label: String, on: Boolean, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .width(84.dp)
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(60.dp)
                .clip(CircleShape)
                .background(if (on) UcColors.ink else UcColors.surfaceRaised)
                .border(1.dp, UcColors.surfaceBorder, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, null, Modifier.size(26.dp), tint = if (on) UcColors.surface else UcColors.ink)
        }
        Spacer(Modifier.height(6.dp))
        Text(label, color = UcColors.inkDim, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** A large round call button (answer, decline, hang up). */
@Composable
internal fun RoundCallButton(icon: ImageVector, description: String, color: Color, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(72.dp)
            .clip(CircleShape)
            .background(color)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, description, Modifier.size(32.dp), tint = Color.White)
    }
}

/** The party's avatar: initials for a name, a person for a number or an unknown party. */
@Composable
internal fun CallAvatar(party: String, size: Dp) {
    Box(
        modifier = Modifier.size(size).clip(CircleShape).background(UcColors.brandGradient),
        contentAlignment = Alignment.Center,
    ) {
        if (party.isNotBlank() && !party.all { it.isDigit() || it in "+*# " }) {
            Text(initialsOf(party), color = Color.White, fontSize = (size.value * 0.34f).sp, fontWeight = FontWeight.ExtraBold)
        } else {
            Icon(Icons.Filled.Person, null, Modifier.size(size * 0.5f), tint = Color.White)
        }
    }
}

/** How the call stands: [statusLine], or the time since the call connected while it simply runs. */
@Composable
internal fun CallStatusText(state: CallUiState, fontSize: TextUnit) {
    // Ticks once a second once the call has connected, so the timer moves.
    val now by produceState(System.currentTimeMillis(), state.startedAtMs) {
        while (state.startedAtMs > 0L) {
            value = System.currentTimeMillis()
            delay(1000)
        }
    }
    val text = statusLine(state).ifBlank {
        if (state.startedAtMs == 0L) "" else {
            val s = ((now - state.startedAtMs) / 1000).coerceAtLeast(0)
            "%d:%02d".format(s / 60, s % 60)
        }
    }
    Text(
        text,
        color = if (state.phase == CallPhase.Ended) UcColors.red else UcColors.inkDim,
        fontSize = fontSize,
        textAlign = TextAlign.Center,
        maxLines = 1,
    )
}
