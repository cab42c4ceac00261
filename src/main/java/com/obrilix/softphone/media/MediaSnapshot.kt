package com.obrilix.softphone.media

/**
 * Plain, immutable view of the live call's media situation.
 * Everything is best-effort and defaults to a sane "unknown" (empty string / NaN / -1)
 * rather than throwing.
 */
data class MediaSnapshot(
    val inCall: Boolean = false,
    // Audio
    val audioCodec: String = "",
    val audioUpKbps: Float = 0f,
    val audioDownKbps: Float = 0f,
    // Video
    val videoCodec: String = "",
    val videoSent: String = "",
    val videoRecv: String = "",
    val videoUpKbps: Float = 0f,
    val videoDownKbps: Float = 0f,
    val videoState: String = "",
    // Network quality
    val lossDownPct: Float = 0f,
    val lossUpPct: Float = Float.NaN,
    val jitterMs: Float = Float.NaN,
    val rttMs: Float = Float.NaN,
    val jitterBufferMs: Float = 0f,
    // Devices / audio path
    val input: String = "",
    val output: String = "",
    val route: String = "",
    // Policy
    val network: String = "",
    val tier: Tier? = null,
    val quality: Float = -1f,
    val encryption: String = "",
    val aec: String = "",
    val agc: Boolean = false,
    val playbackGainDb: Float = 0f,
    // --- Advanced ---
    val codecs: String = "",
    val device: String = "",
    val rateControl: String = "",
    val jitterControl: String = "",
)
