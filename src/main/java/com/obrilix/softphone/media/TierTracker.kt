package com.obrilix.softphone.media

import kotlin.collections.ArrayDeque

/**
 * Debounced adaptive tier state machine with hysteresis.
 *
 *  - Step DOWN quickly: when both the raw and the smoothed classification are worse
 *    than the current tier and at least [downHold] of the last three raw
 *    classifications are worse, move one step WORSE (CRITICAL is reachable).
 *  - Step UP conservatively: need [upHold] consecutive samples better than current,
 *    then move one step BETTER.
 *  - While frozen (see [freezeFor]) step-downs are suppressed unless RTP has stopped.
 *  - upHold self-tunes: a DOWN within 20 s of a prior UP doubles it (cap [upHoldMax]);
 *    more than 60 s with no DOWN halves it toward [upHoldBase].
 */
class TierTracker(
    start: Tier = Tier.GOOD,
    private val downHold: Int = 2,
    private val upHoldBase: Int = 8,
    private val upHoldMax: Int = 32,
    private val alpha: Float = 0.35f,           // EWMA weight of fresh sample for loss/jitter
) {
    var tier: Tier = start
        private set
    var upHold: Int = upHoldBase
        private set

    private val recentRaw = ArrayDeque<Tier>()  // last 3 raw classifications for the down test
    private var betterRun = 0
    /**
     * Half of MIN_VALUE keeps nowMs minus these values from overflowing, while still reading as
     * long ago.
     */
    private var lastUpAt = Long.MIN_VALUE / 2
    private var lastDownAt = Long.MIN_VALUE / 2
    private var freezeUntil = Long.MIN_VALUE / 2

    // EWMA-smoothed metrics
    private var sLossDown = Float.NaN
    private var sLossUp = Float.NaN
    private var sJitter = Float.NaN
    /**
     * Until the first update this reports zero download loss and unknown other metrics.
     */
    var smoothed: NetSample = NetSample(0f); private set

    fun freezeFor(nowMs: Long, ms: Long) { freezeUntil = nowMs + ms }
    fun frozen(nowMs: Long) = nowMs < freezeUntil

    private fun ewma(prev: Float, v: Float) = when {
        v.isNaN() -> prev
        // A NaN sample keeps the previous value, and the first known value seeds the average.
        // Example: prev 2, sample 10 gives 2 + 0.35 * 8 = 4.8.
        prev.isNaN() -> v
        else -> prev + alpha * (v - prev)
    }

    /** Feed one statistics-cycle sample. Returns the NEW tier if it changed, else null. */
    fun update(s: NetSample, nowMs: Long): Tier? {
        sLossDown = ewma(sLossDown, s.lossDownPct)
        sLossUp = ewma(sLossUp, s.lossUpPct)
        sJitter = ewma(sJitter, s.jitterMs)
        smoothed = NetSample(
            lossDownPct = if (sLossDown.isNaN()) 0f else sLossDown,
            lossUpPct = sLossUp,
            jitterMs = sJitter,
            rttMs = s.rttMs,
            rtpFlowing = s.rtpFlowing
        )

        val classRaw = Thresholds.classify(s)
        val classSmooth = Thresholds.classify(smoothed)

        // Self-tune upHold: clean quiet period decays it toward base.
        if (nowMs - lastDownAt > 60_000 && upHold > upHoldBase) upHold = maxOf(upHoldBase, upHold / 2)

        // The window holds at most the last 3 raw tiers, including this one.
        recentRaw.addLast(classRaw); if (recentRaw.size > 3) recentRaw.removeFirst()

        return when {
            // Raw and smoothed must both agree. A spike the EWMA damps does not count, and any
            // mixed reading falls to the else branch and resets betterRun.
            classRaw.isWorseThan(tier) && classSmooth.isWorseThan(tier) -> {
                betterRun = 0
                // Freeze suppresses DOWN too, except a dead-RTP emergency.
                if (frozen(nowMs) && s.rtpFlowing) {
                    // Clearing means step-downs after a freeze need fresh evidence.
                    recentRaw.clear()
                    return null
                }
                // Counted against the current tier. With downHold 2, this sample plus one earlier
                // worse sample is enough.
                val worseCount = recentRaw.count { it.isWorseThan(tier) }
                if (worseCount >= downHold) {
                    // Cleared so the next step needs new evidence against the new tier.
                    recentRaw.clear()
                    // Example: upHold 8 and a step down 15 s after a step up gives 16, capped at
                    // upHoldMax.
                    if (nowMs - lastUpAt < 20_000) upHold = minOf(upHoldMax, upHold * 2)
                    lastDownAt = nowMs
                    tier = tier.worse()
                    tier // one step per cycle
                } else null
            }
            classRaw.isBetterThan(tier) && classSmooth.isBetterThan(tier) -> {
                // Counts consecutive better samples only. Any other outcome resets it.
                betterRun++
                if (betterRun >= upHold) {
                    betterRun = 0
                    lastUpAt = nowMs
                    tier = tier.better()
                    tier
                } else null
            }
            else -> null.also { betterRun = 0 }
        }
    }
}
