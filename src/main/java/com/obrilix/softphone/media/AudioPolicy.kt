package com.obrilix.softphone.media

object AudioPolicy {

    /** The tuning to apply for [route], given the AEC [path]. AGC is only
     *  enabled on the software path, and never for Bluetooth. */
    fun tuning(route: RouteKind, path: AecPath): AudioTuning = when (route) {
        // Handset at the ear: extra playback gain and the earpiece volume nudge.
        RouteKind.EARPIECE  -> AudioTuning(playbackGainDb = 6f, micGainDb = 0f,
                                           agc = path == AecPath.SOFTWARE,
                                           echoLimiter = false, earpieceVolumeAtStart = true)
        // Same as earpiece except no extra playback gain and no earpiece volume nudge.
        RouteKind.SPEAKER   -> AudioTuning(playbackGainDb = 0f, micGainDb = 0f,
                                           agc = path == AecPath.SOFTWARE,
                                           echoLimiter = false, earpieceVolumeAtStart = false)
        // AGC stays off here on both AEC paths.
        RouteKind.BLUETOOTH -> AudioTuning(playbackGainDb = 0f, micGainDb = 0f,
                                           agc = false, echoLimiter = false,
                                           earpieceVolumeAtStart = false)
        RouteKind.WIRED     -> AudioTuning(playbackGainDb = 0f, micGainDb = 0f,
                                           agc = path == AecPath.SOFTWARE,
                                           echoLimiter = false, earpieceVolumeAtStart = false)
    }

    /** Which echo filter to enable on OUR SIDE, or null to leave it off. */
    fun ecFilter(path: AecPath, choice: AecChoice): String? = when {
        // Device cancels echo itself: leave ours off.
        path == AecPath.HARDWARE -> null
        // On the hardware path the user's choice is ignored. Otherwise only an explicit AECM
        // choice gets the mobile filter; AUTO and WEBRTC_AEC both get MSWebRTCAEC.
        choice == AecChoice.WEBRTC_AECM -> "MSWebRTCAECM" // mediastreamer2 mobile AEC
        else -> "MSWebRTCAEC"                             // mediastreamer2 WebRTC AEC
    }
}
