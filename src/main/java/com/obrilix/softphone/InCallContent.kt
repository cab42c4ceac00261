/*
 * Builds the in-call Compose screen by passing the activity's current UI state and
 * picture-in-picture flag to CallRoot, along with callbacks that forward each user action to the
 * SIP layer. Callbacks that change a call setting also copy the new value into uiState. Pause and
 * recording store the Boolean the SIP call returned rather than the requested value. Each callback
 * is wrapped in remember keyed on the activity, so recomposition reuses the same lambda instances.
 * Every SIP call goes through service?.sip?, so when no service is bound the action does nothing.
 */
package com.obrilix.softphone

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.obrilix.softphone.ui.AudioRoute

// =====================================================================
//  Content of the in-call screen.
// =====================================================================
internal class InCallContent(private val activity: InCallActivity) {

    @Composable
    operator fun invoke() {
        val state = activity.uiState.value
        val pipActive = activity.pip.value
        CallRoot(
            state = state,
            inPip = pipActive,
            onVideoStageChanged = remember(activity) {
                { onStage ->
                    activity.videoStageOn = onStage
                    // The stage flag is stored before updatePipParams runs, so that call sees the
                    // current stage.
                    activity.updatePipParams()
                    if (onStage) {
                        // followVideoShape runs only when video goes onto the stage; leaving the
                        // stage does not trigger it.
                        activity.followVideoShape()
                    }
                }
            },
            onAcceptIncoming = remember(activity) {
                { withVideo -> activity.service?.sip?.acceptIncoming(withVideo) }
            },
            onReject = remember(activity) {
                {
                    activity.service?.sip?.rejectIncoming()
                    // finish still runs when service or sip is null, because the null-safe reject
                    // call above is just skipped.
                    activity.finish()
                }
            },
            onHangup = remember(activity) {
                {
                    activity.service?.sip?.hangup()
                    // As with reject, the screen closes even if there was no SIP layer to hang up.
                    activity.finish()
                }
            },
            onMuteChanged = remember(activity) {
                { mute ->
                    activity.service?.sip?.setMuted(mute)
                    // Muted is set from the requested value, not from any result of setMuted, and
                    // it is updated even when no SIP layer is present.
                    activity.uiState.value = activity.uiState.value.copy(muted = mute)
                }
            },
            onRouteChanged = remember(activity) {
                { route ->
                    activity.service?.sip?.setRoute(route)
                    // speakerOn is true only for SPEAKER; any other route clears it.
                    activity.uiState.value =
                        activity.uiState.value.copy(route = route, speakerOn = route == AudioRoute.SPEAKER)
                }
            },
            onPauseToggle = remember(activity) {
                {
                    // The Boolean from togglePause becomes the held flag; with no service or sip
                    // the elvis falls back to false, so the screen shows the call as not held.
                    val paused = activity.service?.sip?.togglePause() ?: false
                    activity.uiState.value = activity.uiState.value.copy(held = paused)
                }
            },
            onVideoEnabledChanged = remember(activity) {
                { on -> activity.service?.sip?.setVideoEnabled(on) }
            },
            onCameraChanged = remember(activity) {
                { on ->
                    activity.service?.sip?.setCameraOn(on)
                    // The camera flag is taken from the request, as with mute, whether or not the
                    // SIP call happened.
                    activity.uiState.value = activity.uiState.value.copy(cameraOn = on)
                }
            },
            onSwitchCamera = remember(activity) {
                { activity.service?.sip?.switchCamera() }
            },
            onTransfer = remember(activity) {
                { target -> activity.service?.sip?.transferCall(target) }
            },
            onAttendedTransfer = remember(activity) {
                { target -> activity.service?.sip?.startAttendedTransfer(target) }
            },
            onSwapLegs = remember(activity) {
                { activity.service?.sip?.swapAttendedLegs() }
            },
            onCompleteTransfer = remember(activity) {
                { activity.service?.sip?.completeAttendedTransfer() }
            },
            onCancelTransfer = remember(activity) {
                { activity.service?.sip?.cancelAttendedTransfer() }
            },
            onToggleRecording = remember(activity) {
                {
                    // Recording follows the returned Boolean, or false when there is no SIP layer.
                    val on = activity.service?.sip?.toggleRecording() ?: false
                    activity.uiState.value = activity.uiState.value.copy(recording = on)
                }
            },
            onDtmf = remember(activity) {
                { digit -> activity.service?.sip?.sendDtmf(digit) }
            },
            onVideoWindows = remember(activity) {
                { remote, local -> activity.service?.sip?.setVideoWindows(remote, local) }
            },
            onRefreshVideo = remember(activity) {
                { activity.service?.sip?.refreshVideoSize() }
            },
            videoSize = remember(activity) {
                { activity.service?.sip?.cachedVideoSize() }
            },
            // Conference actions (metrics + moderation).
            groupActions = activity.groupActions,
            diagSource = activity.diagSource,
        )
    }
}
