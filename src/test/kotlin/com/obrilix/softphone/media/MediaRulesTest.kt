package com.obrilix.softphone.media

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The adaptation rules MediaEngine runs once a second during a call. */
class MediaRulesTest {

    private val clean = NetSample(0f, 0f, 5f, 50f)
    private val lossy = NetSample(10f, 10f, 5f, 50f)      // Poor on loss alone
    private val dead = NetSample(0f, rtpFlowing = false)   // no audio arriving

    @Test
    fun tierStepsDownOnRepeatedEvidenceAndUpOnlyAfterALongRun() {
        val t = TierTracker(Tier.GOOD)
        // One bad reading is not enough; the second of three is, and only one step is taken.
        assertNull(t.update(lossy, 1_000))
        assertEquals(Tier.MODERATE, t.update(lossy, 2_000))
        // The evidence was spent: the next step down needs two fresh worse readings.
        assertNull(t.update(lossy, 3_000))
        assertEquals(Tier.POOR, t.update(lossy, 4_000))
        // A spike that the smoothed average damps does not move a clean line.
        val calm = TierTracker(Tier.GOOD)
        repeat(5) { calm.update(clean, it * 1_000L) }
        assertNull(calm.update(NetSample(4f, 4f), 6_000))
        assertNull(calm.update(clean, 7_000))
        assertEquals(Tier.GOOD, calm.tier)

        // Stepping up takes upHold (8) consecutive better samples.
        val up = TierTracker(Tier.MODERATE)
        for (i in 1..7) assertNull(up.update(clean, i * 1_000L))
        assertEquals(Tier.GOOD, up.update(clean, 8_000))
        // A step down within 20 s of that step up doubles the hold.
        up.update(lossy, 9_000)
        up.update(lossy, 10_000)
        up.update(lossy, 11_000)
        assertEquals(16, up.upHold)
    }

    @Test
    fun freezeHoldsTheTierUnlessAudioStopped() {
        val t = TierTracker(Tier.GOOD)
        t.freezeFor(0, 4_000)
        assertNull(t.update(lossy, 1_000))
        assertNull(t.update(lossy, 2_000))
        assertEquals(Tier.GOOD, t.tier)
        // Stalled RTP steps down even while frozen.
        assertNull(t.update(dead, 3_000))
        assertEquals(Tier.MODERATE, t.update(dead, 3_500))
        assertTrue(t.frozen(3_999))
        assertFalse(t.frozen(4_000))
    }

    @Test
    fun videoPausesAfterSustainedCriticalAndResumesAfterTheHold() {
        val g = VideoGovernor(DeviceClass.MID)
        // Critical readings broken by a better one restart the count.
        assertNull(g.update(Tier.CRITICAL, true, 0))
        assertNull(g.update(Tier.POOR, true, 3_000))
        assertNull(g.update(Tier.CRITICAL, true, 4_000))
        assertNull(g.update(Tier.CRITICAL, true, 9_000))
        // Not sending (camera off) never pauses.
        assertNull(VideoGovernor(DeviceClass.MID).update(Tier.CRITICAL, false, 100_000))
        assertEquals(VideoAction.Pause, g.update(Tier.CRITICAL, true, 10_000))
        assertTrue(g.paused)
        // Poor does not count toward the resume wait; Moderate does, for 15 s.
        assertNull(g.update(Tier.POOR, true, 11_000))
        assertNull(g.update(Tier.MODERATE, true, 12_000))
        assertNull(g.update(Tier.MODERATE, true, 26_999))
        // Resumes at what the tier allows on this device: Moderate gives VGA at 20 fps.
        assertEquals(VideoAction.Resume(VideoSpec.VGA.copy(fps = 20f)), g.update(Tier.MODERATE, true, 27_000))
        assertFalse(g.paused)
        // A second pause within five minutes doubles the wait to 30 s.
        g.update(Tier.CRITICAL, true, 30_000)
        assertEquals(VideoAction.Pause, g.update(Tier.CRITICAL, true, 36_000))
        assertEquals(30_000L, g.resumeAfterMs)
        assertNull(g.update(Tier.GOOD, true, 37_000))
        assertNull(g.update(Tier.GOOD, true, 66_999))
        assertTrue(g.update(Tier.GOOD, true, 67_000) is VideoAction.Resume)
        // The user turning the camera off clears a network pause.
        g.update(Tier.CRITICAL, true, 70_000)
        g.update(Tier.CRITICAL, true, 76_000)
        assertTrue(g.paused)
        g.userCamera(false)
        assertFalse(g.paused)
    }
}
