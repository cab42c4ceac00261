/*
 * Serves Telecom's connection requests for the self-managed account. It builds a UcConnection for
 * each incoming or outgoing call and stores it in TelecomBridge.connection; for outgoing calls it
 * also asks PhoneService to dial. When Telecom refuses a connection, the failure callbacks fall
 * back to PhoneService's own incoming UI or a direct dial.
 */
package com.obrilix.softphone.telecom

import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle
import android.util.Log

class UcConnectionService : ConnectionService() {

    override fun onCreateIncomingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ): Connection {
        // The party comes from the extras set by TelecomHelper.reportIncoming; without them the
        // caller shows as Unknown.
        val party = request?.extras?.getString(TelecomHelper.EXTRA_PARTY) ?: "Unknown"
        return UcConnection(isIncoming = true).apply {
            initFor(party)
            setRinging()
            TelecomBridge.connection = this
        }
    }

    /** Refused by Telecom: let PhoneService show its own incoming UI. */
    override fun onCreateIncomingConnectionFailed(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ) {
        Log.i("InterconnectSoftphone", "[telecom] incoming connection refused — legacy UI")
        TelecomBridge.service?.showIncomingUi()
        super.onCreateIncomingConnectionFailed(connectionManagerPhoneAccount, request)
    }

    override fun onCreateOutgoingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ): Connection {
        // Prefers the target from the outgoing extras, then the address after tel:, so tel:1001
        // gives 1001. A null request gives an empty target.
        val target = request?.extras?.getString(TelecomHelper.EXTRA_TARGET)
            ?: request?.address?.schemeSpecificPart.orEmpty()
        val video = request?.extras?.getBoolean(TelecomHelper.EXTRA_VIDEO, false) ?: false
        return UcConnection(isIncoming = false).apply {
            initFor(target)
            setDialing()
            TelecomBridge.connection = this
        }.also {
            // This runs after apply, so TelecomBridge.connection already holds the new connection
            // when PhoneService is asked to dial.
            TelecomBridge.service?.dialFromTelecom(target, video)
        }
    }

    /** Fallback: no connection came back — dial directly, logged. */
    override fun onCreateOutgoingConnectionFailed(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ) {
        val target = request?.extras?.getString(TelecomHelper.EXTRA_TARGET)
        Log.i("InterconnectSoftphone", "[telecom] outgoing connection refused — direct dial")
        // Only the extras target is checked here, with no address fallback; a blank or missing
        // target means nothing is dialed.
        if (!target.isNullOrBlank()) {
            val video = request?.extras?.getBoolean(TelecomHelper.EXTRA_VIDEO, false) ?: false
            TelecomBridge.service?.dialFromTelecom(target, video)
        }
        super.onCreateOutgoingConnectionFailed(connectionManagerPhoneAccount, request)
    }
}
