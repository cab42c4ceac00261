/*
 * Wraps TelecomManager calls for a self-managed phone account whose handle points at
 * UcConnectionService. ensureAccount registers the account. reportIncoming and startOutgoing then
 * hand calls to Telecom, packing the party, target and video flag into extras under the EXTRA_
 * constants. UcConnectionService reads these back when Telecom asks it to create the connection.
 * Each call catches exceptions, logs them and returns false rather than throwing.
 */
package com.obrilix.softphone.telecom

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log

/**
 * Self-managed ConnectionService helpers.
 *
 * "Self-managed" = the system knows nothing about the call beyond the
 * UI; media, SIP, transfer, hold all stay ours.
 */
object TelecomHelper {

    private const val ACCOUNT_ID = "tvuc_sip"
    const val EXTRA_PARTY = "tvuc_party"
    const val EXTRA_TARGET = "tvuc_target"
    const val EXTRA_VIDEO = "tvuc_video"

    /**
     * A new handle is built on each call, but it depends only on the component and the fixed
     * account ID, so every caller refers to the same account.
     */
    fun handle(context: Context): PhoneAccountHandle =
        PhoneAccountHandle(
            ComponentName(context, UcConnectionService::class.java),
            ACCOUNT_ID
        )

    /** Registers the self-managed phone account; false if that failed. */
    fun ensureAccount(context: Context): Boolean {
        return try {
            val tm = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
            // This should happen before reportIncoming or startOutgoing, since Telecom accepts
            // calls only for a registered account.
            tm.registerPhoneAccount(
                PhoneAccount.builder(handle(context), "Nimbus Voice")
                    .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                    .build()
            )
            true
        } catch (e: Exception) {
            Log.i("InterconnectSoftphone", "[telecom] account registration failed: ${e.message}")
            false
        }
    }

    /**
     * Hand an incoming SIP call to the system UI. Returns false when
     * Telecom refused it.
     */
    fun reportIncoming(context: Context, party: String): Boolean {
        return try {
            val tm = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
            val bundle = Bundle().apply {
                putString(EXTRA_PARTY, party)
                putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle(context))
            }
            // A true result only means Telecom accepted the request. The connection itself arrives
            // later through UcConnectionService.onCreateIncomingConnection, or through its failed
            // counterpart.
            tm.addNewIncomingCall(handle(context), bundle)
            true
        } catch (e: Exception) {
            Log.i("InterconnectSoftphone", "[telecom] addNewIncomingCall failed: ${e.message}")
            false
        }
    }

    /**
     * Dial through Telecom. Returns false when placeCall failed.
     */
    fun startOutgoing(context: Context, target: String, video: Boolean): Boolean {
        return try {
            val tm = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
            val outgoingExtras = Bundle().apply {
                putString(EXTRA_TARGET, target)
                putBoolean(EXTRA_VIDEO, video)
            }
            val extras = Bundle().apply {
                putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle(context))
                // The target and video flag travel inside the outgoing-call extras, which is where
                // UcConnectionService reads them from the ConnectionRequest.
                putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, outgoingExtras)
            }
            tm.placeCall(Uri.fromParts("tel", target, null), extras)
            true
        } catch (e: Exception) {
            Log.i("InterconnectSoftphone", "[telecom] placeCall failed: ${e.message}")
            false
        }
    }
}
