/*
 * Delegates a suspending run call straight to the activity's followQuality method.
 */
package com.obrilix.softphone

private class FollowQualityRunner(private val activity: InCallActivity) {

    suspend fun run() {
        activity.followQuality()
    }
}
