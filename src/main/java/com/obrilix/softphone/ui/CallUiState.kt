package com.obrilix.softphone.ui

import com.obrilix.softphone.media.Tier

/**
 * Everything the dialer and call screen need to render, in one immutable
 * snapshot.
 */
data class CallUiState(
    val phase: CallPhase = CallPhase.Idle,
    val party: String = "",        // display name
    val partyNumber: String = "",  // the dialled / peer number
    val incoming: Boolean = false,
    val muted: Boolean = false,
    val speakerOn: Boolean = false,
    val route: AudioRoute = AudioRoute.PHONE,
    val btName: String = "",       // connected Bluetooth device name (when BT)
    val held: Boolean = false,
    val video: Boolean = false,
    val cameraOn: Boolean = true,
    val remoteVideo: Boolean = false,
    /** The remote side offered video. */
    val remoteOffersVideo: Boolean = false,
    val startedAtMs: Long = 0L,    // connect time, drives the timer
    val endReason: String = "",
    val recording: Boolean = false, // local call-recording in progress
    val consultPhase: String? = null, // consult/transfer phase, null when none
    val consultParty: String = "", //   …and who it's talking to
    /** Whether the consult leg is the active one. */
    val consultActive: Boolean = true,
    val group: GroupCall? = null,   // conference / intercom roster (null = 1:1)
    /** Whether the add-call action is available. */
    val addSupported: Boolean = false,
    /** The bandwidth tier driving video; null when none is set. */
    val tier: Tier? = null,
    /** Video was paused automatically because of network conditions. */
    val videoNetPaused: Boolean = false,
    /** Whether group video is available on the active call. */
    val groupVideoSupported: Boolean = false,
)
