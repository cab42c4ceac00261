package com.obrilix.softphone.media

/** The camera actions [VideoGovernor] asks the call engine to perform. */
sealed class VideoAction {
    object Pause : VideoAction()
    /**
     * Carries the spec to resume at; Pause needs no payload.
     */
    data class Resume(val spec: VideoSpec) : VideoAction()
}
