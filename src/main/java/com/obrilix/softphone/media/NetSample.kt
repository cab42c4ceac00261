package com.obrilix.softphone.media

/**
 * One network-quality observation. NaN marks an unknown metric.
 */
data class NetSample(
    val lossDownPct: Float,           // NaN = unknown
    val lossUpPct: Float = Float.NaN, // NaN = unknown
    val jitterMs: Float = Float.NaN,
    val rttMs: Float = Float.NaN,
    val rtpFlowing: Boolean = true,
)
