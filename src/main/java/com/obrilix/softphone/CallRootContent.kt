package com.obrilix.softphone

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.obrilix.softphone.ui.AudioRoute
import com.obrilix.softphone.ui.CallPhase
import com.obrilix.softphone.ui.CallUiState

/** CallRoot's content: the incoming screen, the video stage, the PiP audio card or the audio call screen. */
@Composable
internal fun CallRootContent(
    state: CallUiState,
    onAnswer: (Boolean) -> Unit,
    onDecline: () -> Unit,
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
    onToggleHold: () -> Unit,
    onTransfer: (String) -> Unit,
    onAttendedTransfer: (String) -> Unit,
    onConsultSwap: () -> Unit,
    onConsultComplete: () -> Unit,
    onConsultCancel: () -> Unit,
    onToggleRecord: () -> Unit,
    onDtmf: (Char) -> Unit,
    videoStage: MutableState<Boolean>,
    showDiag: MutableState<Boolean>,
) {
    // Incoming takes precedence, so an incoming call shows IncomingScreen whatever
    // videoStage or pip hold.
    if (state.phase == CallPhase.Incoming) {
        // Each branch has its own group key, so changing phase or videoStage discards the
        // old branch's slots instead of matching them by position.
        IncomingScreen(state, onAnswer, onDecline)
    } else {
        // videoStage is tested before pip. In picture-in-picture with videoStage on,
        // VideoStage receives pip, and PipAudioCard appears only when videoStage is off.
        if (videoStage.value) {
            // This inner group keeps the remembered callback with this branch. Switching
            // to the other branch and back therefore creates a fresh callback.
            // The lambda is built once, on this group's first composition, capturing the
            // showDiag seen then, and VideoStage gets the same instance on later recompositions.
            val openDiag = remember {
                // Remembered callback that sets showDiag to true.
                { showDiag.value = true }
            }
            VideoStage(state, pip, onHangup, onToggleMute, onRouteChanged, onToggleCamera, onSwitchCamera, onToggleVideo, bindVideoWindows, refreshVideoSize, videoSize, groupActions, openDiag)
        } else if (pip) {
            PipAudioCard(state)
        } else {
            // Same once-only creation as the video branch, held in this branch's own
            // remembered slot.
            val openDiag = remember {
                // Remembered callback that sets showDiag to true.
                { showDiag.value = true }
            }
            AudioCallScreen(state, onHangup, onToggleMute, onRouteChanged, onToggleHold, onToggleVideo, onTransfer, onAttendedTransfer, onConsultSwap, onConsultComplete, onConsultCancel, onToggleRecord, onDtmf, groupActions, openDiag)
        }
    }
}
