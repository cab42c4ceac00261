package com.obrilix.softphone.media

import kotlin.math.min

/**
 * PURE logic: feed it the live [Tier] and it tells the call engine to pause or
 * resume the SEND camera.
 *
 *  - Pause: sending while in Critical for pauseAfterMs. Never one bad reading.
 *  - Resume: everything no worse than Moderate for resumeAfterMs (grows with
 *    repeated pause cycles via the hold-down). Resume is not a single good sample.
 *  - It asks for the resolution/fps the TIER supports, falling back to QVGA.
 */
class VideoGovernor(
    private val device: DeviceClass,
    private val pauseAfterMs: Long = 6_000,
    private val resumeAfterBaseMs: Long = 15_000,
    private val resumeAfterMaxMs: Long = 120_000,
) {
    var paused = false
        private set
    private var criticalSince = -1L
    private var okSince = -1L
    private val cycles = ArrayDeque<Long>()
    var resumeAfterMs: Long = resumeAfterBaseMs
        private set

    /** Resume is never meaningful if the user had camera off. */
    fun userCamera(on: Boolean) { if (!on) { paused = false; okSince = -1L } }

    fun reset() {
        paused = false; criticalSince = -1L; okSince = -1L
        cycles.clear(); resumeAfterMs = resumeAfterBaseMs
    }

    /**
     * @param sending true if camera SHOULD be on (user wants it + call active)
     * @return action to apply, or null for no change
     */
    fun update(tier: Tier, sending: Boolean, nowMs: Long): VideoAction? {
        // Hold-down decays: forget cycles older than 5 min so penalty relaxes.
        while (cycles.isNotEmpty() && nowMs - cycles.first() > 300_000) cycles.removeFirst()

        if (!paused) {
            // Clear any partial good streak so each paused period measures its resume wait from
            // scratch.
            okSince = -1L
            if (sending && tier == Tier.CRITICAL) {
                if (criticalSince < 0) criticalSince = nowMs
                // Only an unbroken Critical streak lasting pauseAfterMs pauses; any other tier, or
                // not sending, clears criticalSince.
                if (nowMs - criticalSince >= pauseAfterMs) {
                    paused = true
                    criticalSince = -1L
                    // This timestamp feeds the 5-minute decay, so only recent pauses lengthen the
                    // wait.
                    cycles.addLast(nowMs)
                    // hold-down: repeated pause<->resume doubles the resume wait.
                    resumeAfterMs = min(resumeAfterMaxMs, resumeAfterBaseMs shl (cycles.size - 1).coerceAtMost(4))
                    return VideoAction.Pause
                }
            } else criticalSince = -1L
            return null
        }

        // currently paused — consider resuming
        if (!tier.isWorseThan(Tier.MODERATE)) {
            if (okSince < 0) okSince = nowMs
            if (nowMs - okSince >= resumeAfterMs) {
                paused = false; okSince = -1L
                val spec = Profiles.videoFor(tier, device) ?: VideoSpec.QVGA
                return VideoAction.Resume(spec)
            }
        } else okSince = -1L
        return null
    }
}
