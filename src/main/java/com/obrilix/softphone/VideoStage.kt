package com.obrilix.softphone

import android.view.TextureView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.obrilix.softphone.ui.AddToCallSheet
import com.obrilix.softphone.ui.AudioRoute
import com.obrilix.softphone.ui.CallUiState
import com.obrilix.softphone.ui.GroupCall
import com.obrilix.softphone.ui.GroupParticipant
import com.obrilix.softphone.ui.theme.UcColors
import kotlinx.coroutines.delay

/**
 * The video call stage: the remote video fills the screen and our camera preview floats in the
 * top corner, with the identity chip, quality chip, group strip and the call controls over the
 * video. A tap on the video hides or shows the overlays; in picture-in-picture only the remote
 * video is drawn.
 */
@Composable
fun VideoStage(
    state: CallUiState,
    pip: Boolean,
    onHangup: () -> Unit,
    onToggleMute: (Boolean) -> Unit,
    onRouteChanged: (AudioRoute) -> Unit,
    onToggleCamera: (Boolean) -> Unit,
    onSwitchCamera: () -> Unit,
    onToggleVideo: (Boolean) -> Unit,
    bindVideoWindows: (Any?, Any?) -> Unit,
    refreshVideoSize: () -> Unit,
    videoSize: () -> Pair<Int, Int>?,
    groupActions: GroupActions,
    onDiag: () -> Unit,
) {
    val context = LocalContext.current
    // The engine draws into these views; they live as long as the stage.
    val remoteView = remember { TextureView(context) }
    val previewView = remember { TextureView(context) }
    // The preview is shown, and bound, only while our camera is on and the stage is full size.
    val showPreview = state.cameraOn && !pip
    DisposableEffect(showPreview) {
        bindVideoWindows(remoteView, if (showPreview) previewView else null)
        VideoWindowsDisposable(bindVideoWindows)
    }
    // Follow the remote frame size: the refresh is asynchronous, so each round reads the size the
    // previous one cached.
    var size by remember { mutableStateOf(videoSize()) }
    LaunchedEffect(Unit) {
        while (true) {
            refreshVideoSize()
            size = videoSize()
            delay(2000)
        }
    }
    var overlays by remember { mutableStateOf(true) }
    var adding by remember { mutableStateOf(false) }
    val confirmRemove = remember { mutableStateOf<GroupParticipant?>(null) }
    val group = state.group

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .clickable(interactionSource = null, indication = null) { overlays = !overlays },
    ) {
        AndroidView(
            factory = { remoteView },
            modifier = Modifier.align(Alignment.Center).let { m ->
                size?.let { (w, h) -> m.fillMaxWidth().aspectRatio(w.toFloat() / h) } ?: m.fillMaxSize()
            },
        )
        if (showPreview) {
            // The group strip stops 130dp short of the end edge, clear of this window.
            AndroidView(
                factory = { previewView },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .statusBarsPadding()
                    .padding(top = 14.dp, end = 14.dp)
                    .size(width = 104.dp, height = 148.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .border(1.dp, UcColors.glassLine, RoundedCornerShape(16.dp)),
            )
        }
        // Picture-in-picture shows the remote video alone.
        AnimatedVisibility(overlays && !pip, enter = fadeIn(), exit = fadeOut()) {
            VideoIdentityChip(state, group)
        }
        AnimatedVisibility(overlays && !pip, enter = fadeIn(), exit = fadeOut()) {
            VideoStageColumn(state, onDiag, group, confirmRemove)
        }
        AnimatedVisibility(
            overlays && !pip,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            Row(
                Modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 28.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                StageButton(if (state.muted) Icons.Filled.MicOff else Icons.Filled.Mic, if (state.muted) "Unmute" else "Mute", state.muted) {
                    onToggleMute(!state.muted)
                }
                // Off the speaker, the call goes back to Bluetooth when a headset is connected.
                StageButton(Icons.AutoMirrored.Filled.VolumeUp, "Speaker", state.route == AudioRoute.SPEAKER) {
                    onRouteChanged(
                        when {
                            state.route != AudioRoute.SPEAKER -> AudioRoute.SPEAKER
                            state.btName.isNotBlank() -> AudioRoute.BLUETOOTH
                            else -> AudioRoute.PHONE
                        },
                    )
                }
                StageButton(if (state.cameraOn) Icons.Filled.Videocam else Icons.Filled.VideocamOff, if (state.cameraOn) "Camera off" else "Camera on", !state.cameraOn) {
                    onToggleCamera(!state.cameraOn)
                }
                StageButton(Icons.Filled.Cameraswitch, "Switch camera", false, onSwitchCamera)
                // Video off returns the call to the audio screen.
                StageButton(Icons.Filled.Call, "Audio only", false) { onToggleVideo(false) }
                // People can be added only where the server runs group video calls and the
                // group has a free seat.
                if (state.addSupported && state.groupVideoSupported && group?.hasRoom != false) {
                    StageButton(Icons.Filled.PersonAdd, "Add to call", false) { adding = true }
                }
                Box(
                    Modifier
                        .size(60.dp)
                        .clip(CircleShape)
                        .background(UcColors.red)
                        .clickable { hangUp(group, groupActions, onHangup) },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.CallEnd, contentDescription = "Hang up", tint = Color.White)
                }
            }
        }
    }

    if (adding) AddPersonSheet(group, groupActions, onClose = { adding = false })
    ConfirmRemoveDialog(confirmRemove, groupActions.onRemove)
}

/** The host's hang-up ends an active group call for everyone, as the group panel tells them. */
internal fun hangUp(group: GroupCall?, actions: GroupActions, onHangup: () -> Unit) =
    if (group != null && group.active && group.youAreHost) actions.onEndForEveryone() else onHangup()

/** AddToCallSheet for this call: people already on it or ringing are listed but can't be picked. */
@Composable
internal fun AddPersonSheet(group: GroupCall?, actions: GroupActions, onClose: () -> Unit) {
    AddToCallSheet(
        baseUrl = actions.baseUrl,
        myExt = actions.myExt,
        exclude = group?.participants.orEmpty()
            .filter { it.state == "joined" || it.state == "calling" }.map { it.number }.toSet(),
        onPick = { number, label ->
            onClose()
            actions.onAdd(number, label)
        },
        onDismiss = onClose,
    )
}

/** Asks before the host takes [confirmRemove]'s participant out of the call. */
@Composable
internal fun ConfirmRemoveDialog(confirmRemove: MutableState<GroupParticipant?>, onRemove: (GroupParticipant) -> Unit) {
    val p = confirmRemove.value ?: return
    AlertDialog(
        onDismissRequest = { confirmRemove.value = null },
        containerColor = UcColors.surfaceRaised,
        title = { Text("Remove ${p.label}?", color = UcColors.ink) },
        text = { Text("They leave the call; everyone else stays on.", color = UcColors.inkDim) },
        confirmButton = {
            TextButton(onClick = {
                confirmRemove.value = null
                onRemove(p)
            }) { Text("Remove", color = UcColors.red) }
        },
        dismissButton = {
            TextButton(onClick = { confirmRemove.value = null }) { Text("Cancel", color = UcColors.inkDim) }
        },
    )
}

/** A round glass control over the video; [lit] marks a control that is switched on. */
@Composable
private fun StageButton(icon: ImageVector, label: String, lit: Boolean, onClick: () -> Unit) {
    Box(
        Modifier
            .size(48.dp)
            .clip(CircleShape)
            .background(if (lit) Color.White else UcColors.glassButton)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = label, tint = if (lit) UcColors.surface else Color.White)
    }
}
