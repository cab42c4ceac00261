package com.obrilix.softphone

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.obrilix.softphone.ui.AudioRoute
import com.obrilix.softphone.ui.CallDiagnosticsSheet
import com.obrilix.softphone.ui.CallUiState
import com.obrilix.softphone.ui.DiagSource
import com.obrilix.softphone.ui.theme.UcColors

/**
 * The call screen: incoming call, video stage, picture-in-picture card or audio call, with the
 * in-call diagnostics sheet over them. [onVideoStageChanged] tells the activity whenever the
 * video stage comes or goes, which decides whether leaving the screen enters picture-in-picture.
 */
@Composable
fun CallRoot(
    state: CallUiState,
    inPip: Boolean,
    onMuteChanged: (Boolean) -> Unit,
    onRouteChanged: (AudioRoute) -> Unit,
    onHangup: () -> Unit,
    onPauseToggle: () -> Unit,
    onVideoEnabledChanged: (Boolean) -> Unit,
    onCameraChanged: (Boolean) -> Unit,
    onSwitchCamera: () -> Unit,
    onAcceptIncoming: (Boolean) -> Unit,
    onTransfer: (String) -> Unit,
    onToggleRecording: () -> Unit,
    onAttendedTransfer: (String) -> Unit,
    onDtmf: (Char) -> Unit,
    onSwapLegs: () -> Unit,
    onCompleteTransfer: () -> Unit,
    onCancelTransfer: () -> Unit,
    onReject: () -> Unit,
    onVideoStageChanged: (Boolean) -> Unit,
    onVideoWindows: (Any?, Any?) -> Unit,
    onRefreshVideo: () -> Unit,
    videoSize: () -> Pair<Int, Int>?,
    groupActions: GroupActions,
    diagSource: DiagSource,
) {
    val videoStage = remember { mutableStateOf(false) }
    val showDiag = remember { mutableStateOf(false) }
    // The stage follows the video the call agreed on: a camera turned off keeps it (the stream
    // stays open), turning video off goes back to the audio screen.
    LaunchedEffect(state.video) {
        videoStage.value = state.video
        onVideoStageChanged(state.video)
    }
    Surface(modifier = Modifier.fillMaxSize(), color = UcColors.surface) {
        CallRootContent(
            state, onAcceptIncoming, onReject, inPip, onHangup, onMuteChanged, onRouteChanged,
            onCameraChanged, onSwitchCamera, onVideoEnabledChanged, onVideoWindows, onRefreshVideo,
            videoSize, groupActions, onPauseToggle, onTransfer, onAttendedTransfer, onSwapLegs,
            onCompleteTransfer, onCancelTransfer, onToggleRecording, onDtmf, videoStage, showDiag,
        )
    }
    if (showDiag.value) {
        CallDiagnosticsSheet(source = diagSource, onClose = { showDiag.value = false })
    }
}
