package com.obrilix.softphone.media

/** Audio settings to apply for the current route and AEC path. */
data class AudioTuning(
    val playbackGainDb: Float,
    val micGainDb: Float,
    val agc: Boolean,
    val echoLimiter: Boolean = false,
    val earpieceVolumeAtStart: Boolean = false,
)
