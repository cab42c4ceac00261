/*
 * Represents one self-managed call to Telecom; UcConnectionService creates it and publishes it
 * through TelecomBridge.connection. Each framework callback first forwards to PhoneService through
 * TelecomBridge.service, doing nothing there when that is null. It then moves the connection to
 * the matching state. Reject and disconnect also clear the bridge and destroy the connection.
 */
package com.obrilix.softphone.telecom

import android.net.Uri
import android.telecom.CallAudioState
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.TelecomManager

/**
 * The system-UI proxy for one self-managed call. Ringing, in-call, hold
 * and audio-route controls come as framework callbacks; each one defers
 * to PhoneService and updates the connection state to match.
 */
class UcConnection(val isIncoming: Boolean) : Connection() {

    /**
     * Called once, right after construction and before setRinging or setDialing. A failure while
     * setting the address is ignored, so the properties and capabilities below are still applied.
     */
    fun initFor(party: String) {
        try {
            setAddress(Uri.fromParts("tel", party, null), TelecomManager.PRESENTATION_ALLOWED)
            setCallerDisplayName(party, TelecomManager.PRESENTATION_ALLOWED)
        } catch (_: Exception) {}
        connectionProperties = PROPERTY_SELF_MANAGED
        connectionCapabilities = CAPABILITY_HOLD or CAPABILITY_SUPPORT_HOLD or
                CAPABILITY_MUTE
        audioModeIsVoip = true
    }

    // ── System → app ───────────────────────────────────────────────────

    override fun onShowIncomingCallUi() {
        TelecomBridge.service?.showIncomingUi()
    }

    override fun onAnswer() = doAnswer()

    /** Both answer overloads land in doAnswer. */
    override fun onAnswer(videoState: Int) = doAnswer()

    private fun doAnswer() {
        TelecomBridge.service?.answerFromTelecom()
        setActive()
    }

    override fun onReject() {
        TelecomBridge.service?.rejectFromTelecom()
        setDisconnected(DisconnectCause(DisconnectCause.REJECTED))
        // The bridge is cleared before destroy, so TelecomBridge.active turns false, and a later
        // clearConnection finds null and does nothing.
        TelecomBridge.connection = null
        destroy()
    }

    override fun onDisconnect() {
        TelecomBridge.service?.hangupFromTelecom()
        setDisconnected(DisconnectCause(DisconnectCause.LOCAL))
        TelecomBridge.connection = null
        destroy()
    }

    override fun onHold() {
        TelecomBridge.service?.setHoldFromTelecom(true)
        setOnHold()
    }

    override fun onUnhold() {
        TelecomBridge.service?.setHoldFromTelecom(false)
        setActive()
    }

    @Deprecated("Deprecated in API 34; still delivered to self-managed connections")
    override fun onCallAudioStateChanged(state: CallAudioState?) {
        super.onCallAudioStateChanged(state)
        // Only the route is forwarded, and a null state is dropped.
        if (state != null) TelecomBridge.service?.onTelecomAudioRoute(state.route)
    }
}
