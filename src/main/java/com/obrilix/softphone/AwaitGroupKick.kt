package com.obrilix.softphone

/**
 * Suspends until the group kick channel delivers an event.
 */
suspend fun InCallActivity.awaitGroupKick() {
    // The received value is discarded; only the arrival of an event matters.
    groupKick.receive()
}
