package com.obrilix.softphone

import android.os.SystemClock

/**
 * Cross-activity state for the in-call PiP window. closingNow() reports true
 * while PiP is active or within 10 seconds after it was closed.
 */
object CallPip {
    @Volatile var active: Boolean = false
    @Volatile var closedAt: Long = 0L

    /**
     * A closedAt of 0 means never closed; closed at 5000 stays true until 15000.
     */
    fun closingNow(): Boolean =
        active || (closedAt > 0L && SystemClock.elapsedRealtime() - closedAt < 10_000L)
}
