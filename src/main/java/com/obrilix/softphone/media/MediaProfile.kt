package com.obrilix.softphone.media

/**
 * Concrete send caps for one [Tier]: the Opus audio bitrate (kbps), the outgoing video
 * geometry, and a hard ceiling on total upload.
 */
data class MediaProfile(
    val tier: Tier,
    val opusKbps: Int,
    val video: VideoSpec?,
    val uploadCapKbps: Int,
)
