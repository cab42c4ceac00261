package com.obrilix.softphone.telecom

import android.telecom.DisconnectCause
import com.obrilix.softphone.PhoneService

/**
 * Hand-off point between the SIP engine (PhoneService) and the self-
 * managed Telecom connection. One live connection at a time.
 *
 * Both fields are @Volatile since they are written and read from
 * different threads.
 */
object TelecomBridge {
    @Volatile var connection: UcConnection? = null

    @Volatile var service: PhoneService? = null

    val active: Boolean get() = connection != null

    /** Clears the current connection, then disconnects and releases it. */
    fun clearConnection(cause: DisconnectCause) {
        val c = connection ?: return
        // The field is cleared before disconnecting, so `active` is already false while
        // setDisconnected and destroy run.
        connection = null
        // If setDisconnected throws, destroy is skipped and the error is swallowed.
        try { c.setDisconnected(cause); c.destroy() } catch (_: Exception) {}
    }
}
