package com.obrilix.softphone.messaging

/**
 * Lets the host activity hear when chat cannot get a token (no SIP account stored), so it can
 * send the user to sign in. Called on the main thread.
 */
object MessagingGate {
    var onTokenMissing: (() -> Unit)? = null
}
