package com.obrilix.softphone.media

/** Pure classification of a [NetSample] into a [Tier]. */
object Thresholds {
    // Upper bounds per tier boundary: Excellent < b0, Good < b1, Moderate < b2, Poor < b3, else Critical.
    val lossPct = floatArrayOf(1f, 3f, 8f, 15f)
    val jitterMs = floatArrayOf(20f, 40f, 70f, 120f)
    val rttMs = floatArrayOf(150f, 250f, 400f, 700f)

    private fun tierOf(v: Float, bounds: FloatArray): Tier {
        if (v.isNaN()) return Tier.EXCELLENT // unknown never forces a downgrade by itself
        // Bound index i maps to Tier.entries[i], so this relies on Tier's declaration order.
        // Example: 5% loss fails <1 and <3, passes <8, and gives MODERATE.
        for (i in bounds.indices) if (v < bounds[i]) return Tier.entries[i]
        return Tier.CRITICAL
    }

    /**
     * Worst-of-axes classification: loss (worse of down/up), jitter and RTT.
     * RTP dry → force Critical. NaN inputs are treated as "good".
     */
    fun classify(s: NetSample): Tier {
        // Stalled RTP overrides every metric.
        if (!s.rtpFlowing) return Tier.CRITICAL
        // An unknown direction counts as 0% loss, so the known direction decides.
        val loss = maxOf(if (s.lossDownPct.isNaN()) 0f else s.lossDownPct,
                         if (s.lossUpPct.isNaN()) 0f else s.lossUpPct)
        var t = tierOf(loss, lossPct)
        tierOf(s.jitterMs, jitterMs).let { if (it.isWorseThan(t)) t = it }
        tierOf(s.rttMs, rttMs).let { if (it.isWorseThan(t)) t = it }
        return t
    }
}
