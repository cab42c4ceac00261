package com.obrilix.softphone.media

/** Which AEC the user selected. */
enum class AecChoice(val label: String) {
    /** Hardware AEC if the platform has it, otherwise the software AEC. */
    AUTO("Automatic"),
    /** Force the full software AEC (WebRTC AEC). */
    WEBRTC_AEC("WebRTC AEC"),
    /** Force the mobile AEC tuned for handsets and earpieces. */
    WEBRTC_AECM("WebRTC AECM (handset)");
}
