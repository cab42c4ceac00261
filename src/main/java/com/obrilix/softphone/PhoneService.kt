package com.obrilix.softphone

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.IBinder
import android.telecom.DisconnectCause
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import com.obrilix.softphone.control.ControlClient
import com.obrilix.softphone.telecom.TelecomBridge
import com.obrilix.softphone.telecom.TelecomHelper

import java.util.IdentityHashMap
import java.util.concurrent.CopyOnWriteArrayList

import org.linphone.core.Call
import org.linphone.core.RegistrationState

/**
 * Owns the SIP engine. It creates [SipManager] with the stored account, starts it and fans its
 * events out to the bound screens ([Callback]); it hands calls to the self-managed Telecom
 * connection (telecom/) and takes the system's answers back, shows the incoming-call UI, and
 * records every call that ends in [CallHistoryStore]. A push wakes it with [ACTION_PUSH_WAKE].
 */
class PhoneService : Service() {

    /** Like [SipManager.Listener], on the main thread; [onCallStateChanged]'s call may be null. */
    interface Callback {
        fun onRegistrationStateChanged(state: RegistrationState, message: String)
        fun onCallStateChanged(call: Call?, state: Call.State, message: String)
        fun onLog(line: String)
        fun onAudioRouteChanged() {}
        fun onConsultChanged() {}
    }

    inner class LocalBinder : Binder() {
        fun service(): PhoneService = this@PhoneService
    }

    private val binder = LocalBinder()
    private val callbacks = CopyOnWriteArrayList<Callback>()
    private val prefs by lazy { PreferencesStore(this) }
    private val history by lazy { CallHistoryStore(this) }

    lateinit var sip: SipManager
        private set

    /** The device-control client, set while the device is managed (it holds a control secret); null otherwise. */
    var control: ControlClient? = null

    /** When each live call began and connected, for its history entry. Main thread only. */
    private class CallTimes(val startedAt: Long) { var connectedAt = 0L }
    private val calls = IdentityHashMap<Call, CallTimes>()

    private val sipListener = object : SipManager.Listener {
        override fun onRegistrationStateChanged(state: RegistrationState, message: String) {
            callbacks.forEach { it.onRegistrationStateChanged(state, message) }
        }
        override fun onCallStateChanged(call: Call, state: Call.State, message: String) {
            followCall(call, state, message)
            callbacks.forEach { it.onCallStateChanged(call, state, message) }
        }
        override fun onLog(line: String) { callbacks.forEach { it.onLog(line) } }
        override fun onAudioRouteChanged() { callbacks.forEach { it.onAudioRouteChanged() } }
        override fun onConsultChanged() { callbacks.forEach { it.onConsultChanged() } }
    }

    override fun onCreate() {
        super.onCreate()
        TelecomBridge.service = this
        sip = SipManager(this, prefs)
        if (!prefs.controlSecret.isNullOrBlank()) control = ControlClient(this)
        sip.listener = sipListener
        sip.start()
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_PUSH_WAKE) {
            // A start from a push must reach the foreground at once, or Android stops the app.
            try {
                ServiceCompat.startForeground(
                    this, NOTIF_SERVICE, serviceNotification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL,
                )
            } catch (e: Exception) {
                Log.i(SoftphoneApp.TAG, "[push] foreground refused: ${e.message}")
            }
            // start() does nothing when the core already runs; the registration is renewed
            // either way, so the call the push announces reaches this device.
            sip.start()
            sip.refreshAccount()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        sip.listener = null
        sip.stop()
        if (TelecomBridge.service === this) TelecomBridge.service = null
        super.onDestroy()
    }

    fun addCallback(cb: Callback) { callbacks.addIfAbsent(cb) }

    fun removeCallback(cb: Callback) { callbacks.remove(cb) }

    fun hasActiveCall(): Boolean = sip.isInCall()

    // ── SIP → Telecom, incoming UI and history ─────────────────────────

    private fun followCall(call: Call, state: Call.State, message: String) {
        // Released follows End or Error, which already closed the call.
        if (state == Call.State.Released) { calls.remove(call); return }
        val times = calls.getOrPut(call) { CallTimes(System.currentTimeMillis()) }
        when (state) {
            Call.State.IncomingReceived -> {
                val party = call.remoteAddress?.let { it.displayName?.takeIf { n -> n.isNotBlank() } ?: it.username }
                // The system shows the call through the Telecom connection and asks for our UI
                // (UcConnection.onShowIncomingCallUi); when Telecom refuses, ours is shown now.
                if (!TelecomHelper.ensureAccount(this) || !TelecomHelper.reportIncoming(this, party ?: "Unknown")) {
                    showIncomingUi()
                }
            }
            Call.State.Connected -> {
                times.connectedAt = System.currentTimeMillis()
                cancelIncomingNotification()
                TelecomBridge.connection?.setActive()
            }
            Call.State.End, Call.State.Error -> {
                calls.remove(call)
                cancelIncomingNotification()
                val incoming = call.dir == Call.Dir.Incoming
                val answered = times.connectedAt != 0L
                TelecomBridge.clearConnection(
                    DisconnectCause(
                        when {
                            state == Call.State.Error -> DisconnectCause.ERROR
                            incoming && !answered -> DisconnectCause.MISSED
                            else -> DisconnectCause.REMOTE
                        },
                    ),
                )
                val addr = call.remoteAddress
                history.record(
                    CallHistoryStore.Entry(
                        party = addr?.displayName?.takeIf { it.isNotBlank() } ?: addr?.username.orEmpty(),
                        number = addr?.username.orEmpty(),
                        direction = when {
                            !incoming -> CallHistoryStore.Direction.Outgoing
                            answered -> CallHistoryStore.Direction.Incoming
                            else -> CallHistoryStore.Direction.Missed
                        },
                        startedAt = times.startedAt,
                        durationMs = if (answered) System.currentTimeMillis() - times.connectedAt else 0L,
                        ended = message,
                    ),
                )
            }
            else -> {}
        }
    }

    /**
     * The incoming-call screen: InCallActivity, opened now and from a full-screen notification on
     * [SoftphoneApp.CHANNEL_INCOMING] whose Answer action opens it answering.
     */
    fun showIncomingUi() {
        val open = Intent(this, InCallActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(InCallActivity.EXTRA_INCOMING, true)
            .putExtra(InCallActivity.EXTRA_FROM, sip.currentCallParty().orEmpty())
        val answer = Intent(open).putExtra(InCallActivity.EXTRA_ANSWER, true)
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        // Separate request codes, or the answer intent (extras only differ) would replace the other.
        val openPi = PendingIntent.getActivity(this, REQ_OPEN, open, flags)
        val notif = NotificationCompat.Builder(this, SoftphoneApp.CHANNEL_INCOMING)
            .setSmallIcon(R.drawable.ic_call)
            .setContentTitle(sip.currentCallParty().orEmpty())
            .setContentText("Incoming call")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true)
            .setContentIntent(openPi)
            .setFullScreenIntent(openPi, true)
            .addAction(R.drawable.ic_call, "Answer", PendingIntent.getActivity(this, REQ_ANSWER, answer, flags))
            .build()
        // Posting fails without the notification permission; the screen below still opens.
        try { notifications().notify(NOTIF_INCOMING, notif) } catch (_: Exception) {}
        try { startActivity(open) } catch (e: Exception) {
            Log.i(SoftphoneApp.TAG, "[call] incoming screen not opened: ${e.message}")
        }
    }

    private fun cancelIncomingNotification() {
        try { notifications().cancel(NOTIF_INCOMING) } catch (_: Exception) {}
    }

    private fun notifications() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    private fun serviceNotification(): Notification =
        NotificationCompat.Builder(this, SoftphoneApp.CHANNEL_SERVICE)
            .setSmallIcon(R.drawable.ic_call)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(sip.statusText())
            .setOngoing(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    this, REQ_MAIN, Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .build()

    // ── Telecom → SIP (telecom/UcConnection, UcConnectionService) ──────

    fun answerFromTelecom() = sip.acceptIncoming()

    fun rejectFromTelecom() = sip.rejectIncoming()

    fun hangupFromTelecom() = sip.hangup()

    fun setHoldFromTelecom(on: Boolean) = sip.setPaused(on)

    /** [route] is a CallAudioState.ROUTE_* value. */
    fun onTelecomAudioRoute(route: Int) = sip.onTelecomRoute(route)

    fun dialFromTelecom(target: String, video: Boolean) = sip.dial(target, video)

    companion object {
        const val ACTION_PUSH_WAKE = "com.obrilix.softphone.PUSH_WAKE"
        private const val NOTIF_SERVICE = 1
        private const val NOTIF_INCOMING = 2
        private const val REQ_MAIN = 10
        private const val REQ_OPEN = 11
        private const val REQ_ANSWER = 12
    }
}
