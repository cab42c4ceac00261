package com.obrilix.softphone

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.obrilix.softphone.ui.AudioRoute
import com.obrilix.softphone.ui.CallPhase
import com.obrilix.softphone.ui.CallUiState

internal class CallRootContent(
    val state: CallUiState,
    val onAnswer: Function1<Boolean, Unit>,
    val onDecline: Function0<Unit>,
    val pip: Boolean,
    val onHangup: Function0<Unit>,
    val onToggleMute: Function1<Boolean, Unit>,
    val onToggleSpeaker: Function1<AudioRoute, Unit>,
    val onToggleCamera: Function1<Boolean, Unit>,
    val onSwitchCamera: Function0<Unit>,
    val onToggleVideo: Function1<Boolean, Unit>,
    val bindVideoWindows: Function2<Any, Any, Unit>,
    val refreshVideoSize: Function0<Unit>,
    val videoSize: Function0<Pair<Int, Int>>,
    val groupActions: GroupActions,
    val onToggleHold: Function0<Unit>,
    val onTransfer: Function1<String, Unit>,
    val onAttendedTransfer: Function1<String, Unit>,
    val onConsultSwap: Function0<Unit>,
    val onConsultComplete: Function0<Unit>,
    val onConsultCancel: Function0<Unit>,
    val onToggleRecord: Function0<Unit>,
    val onDtmf: Function1<Char, Unit>,
    val videoStage: MutableState<Boolean>,
    val showDiag: MutableState<Boolean>,
) : Function2<Composer, Int, Unit> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Composer, i: Int) {
        // Recomposition runs unless the low bits of i equal 2 and skipping is allowed. Otherwise
        // the whole group is skipped.
        if ((i and 3) != 2 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-1872063706, i, -1, "com.obrilix.softphone.CallRoot.<anonymous> (InCallActivity.kt:611)")
            }
            // Incoming takes precedence, so an incoming call shows IncomingScreen whatever
            // videoStage or pip hold.
            if (state.phase == CallPhase.Incoming) {
                // Each branch has its own group key, so changing phase or videoStage discards the
                // old branch's slots instead of matching them by position.
                composer.startReplaceGroup(1864803430)
                IncomingScreen(state, onAnswer, onDecline)
                composer.endReplaceGroup()
            } else {
                // videoStage is tested before pip. In picture-in-picture with videoStage on,
                // VideoStage receives pip, and PipAudioCard appears only when videoStage is off.
                if (videoStage.value) {
                    composer.startReplaceGroup(1864805860)
                    // This inner group keeps the remembered callback with this branch. Switching
                    // to the other branch and back therefore creates a fresh callback.
                    composer.startReplaceGroup(1864812975)
                    val showDiagState = showDiag
                    var objRememberedValue = composer.rememberedValue()
                    // Empty means this group's first composition. The lambda is built once,
                    // capturing the showDiag seen then, and VideoStage gets the same instance on
                    // later recompositions.
                    if (objRememberedValue == Composer.Empty) {
                        // Remembered callback that sets showDiag to true.
                        objRememberedValue = { showDiagState.value = true }
                        composer.updateRememberedValue(objRememberedValue)
                    }
                    composer.endReplaceGroup()
                    // The cast is needed because rememberedValue returns Any?. The @Suppress on
                    // invoke covers it.
                    VideoStage(state, pip, onHangup, onToggleMute, onToggleSpeaker, onToggleCamera, onSwitchCamera, onToggleVideo, bindVideoWindows, refreshVideoSize, videoSize, groupActions, objRememberedValue as Function0<Unit>)
                    composer.endReplaceGroup()
                } else if (pip) {
                    composer.startReplaceGroup(1864818351)
                    PipAudioCard(state)
                    composer.endReplaceGroup()
                } else {
                    composer.startReplaceGroup(1864819918)
                    composer.startReplaceGroup(1864828335)
                    val showDiagState = showDiag
                    var objRememberedValue2 = composer.rememberedValue()
                    // Same once-only creation as the video branch, held in this branch's own
                    // remembered slot.
                    if (objRememberedValue2 == Composer.Empty) {
                        // Remembered callback that sets showDiag to true.
                        objRememberedValue2 = { showDiagState.value = true }
                        composer.updateRememberedValue(objRememberedValue2)
                    }
                    composer.endReplaceGroup()
                    AudioCallScreen(state, onHangup, onToggleMute, onToggleSpeaker, onToggleHold, onToggleVideo, onTransfer, onAttendedTransfer, onConsultSwap, onConsultComplete, onConsultCancel, onToggleRecord, onDtmf, groupActions, objRememberedValue2 as Function0<Unit>)
                    composer.endReplaceGroup()
                }
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        composer.skipToGroupEnd()
    }
}
