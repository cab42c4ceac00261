/*
 * Delegates a suspending run call straight to the activity's followGroup method.
 */
package com.obrilix.softphone

// ── Conference state sync ──────────────────────────────────
private class FollowGroupRunner(private val activity: InCallActivity) {

    suspend fun run() {
        activity.followGroup()
    }
}
