package com.obrilix.softphone

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.telecom.CallAudioState
import android.util.Log

import com.obrilix.softphone.media.AecChoice
import com.obrilix.softphone.media.MediaEngine
import com.obrilix.softphone.media.MediaEvents
import com.obrilix.softphone.media.MediaSnapshot
import com.obrilix.softphone.media.RouteKind
import com.obrilix.softphone.media.Tier
import com.obrilix.softphone.media.VideoAction
import com.obrilix.softphone.media.VideoSpec
import com.obrilix.softphone.telecom.TelecomBridge
import com.obrilix.softphone.ui.AudioRoute

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import org.linphone.core.Account
import org.linphone.core.AudioDevice
import org.linphone.core.Call
import org.linphone.core.Core
import org.linphone.core.CoreListenerStub
import org.linphone.core.Factory
import org.linphone.core.GlobalState
import org.linphone.core.LogCollectionState
import org.linphone.core.MediaDirection
import org.linphone.core.MediaEncryption
import org.linphone.core.Reason
import org.linphone.core.RegistrationState
import org.linphone.core.TransportType

/**
 * Thin wrapper around the Linphone SDK. It initialises the Core, registers
 * an account against the configured SIP server and places / receives calls.
 *
 * The Core listener calls notify a [Listener] so the UI can react to
 * registration state changes and call lifecycle events.
 *
 * Threading: every Core/Call call goes through [coreThread]'s handler; the UI
 * never touches the native Core directly. State callbacks fired on the core
 * thread publish to the cached `@Volatile` fields ([lastCallActive] …), which
 * are what the UI reads. Listener callbacks are delivered on the main thread.
 */
class SipManager(private val context: Context, private val prefs: PreferencesStore) {

    /**
     * All callbacks are delivered on the main thread through toMain.
     */
    interface Listener {
        fun onRegistrationStateChanged(state: RegistrationState, message: String)
        fun onCallStateChanged(call: Call, state: Call.State, message: String)
        fun onLog(line: String)
        /** Audio outputs changed (device connected/lost or route flipped). */
        fun onAudioRouteChanged() {}
        /** Attended-transfer consult state changed (UI refresh). */
        fun onConsultChanged() {}
    }

    var listener: Listener? = null

    // ---------------- core thread ----------------

    private val coreThread = HandlerThread("linphone-core").apply { start() }
    private val coreHandler = Handler(coreThread.looper)
    private val mainHandler = Handler(Looper.getMainLooper())

    private fun onCore(block: () -> Unit) {
        if (Looper.myLooper() == coreThread.looper) {
            // Exceptions are logged and swallowed so a failing block never takes down the core
            // thread's looper.
            try { block() } catch (e: Exception) { logRaw("core op: ${e.message}") }
        } else {
            coreHandler.post { try { block() } catch (e: Exception) { logRaw("core op: ${e.message}") } }
        }
    }

    /** Run [block] on the core thread and return its result, waiting a bounded
     *  time. Avoids dispatch if already on the core thread. */
    private fun <T> onCoreSync(default: T, block: () -> T): T {
        // Already on the core thread: run inline, because posting and then waiting would block the
        // only thread that could run the block, and the call would always time out.
        if (Looper.myLooper() == coreThread.looper) return try { block() } catch (e: Exception) { default }
        val box = AtomicReference(default)
        val latch = CountDownLatch(1)
        coreHandler.post {
            try { box.set(block()) } catch (e: Exception) { logRaw("core get: ${e.message}") }
            finally { latch.countDown() }
        }
        // On timeout (1.5 s) the default is returned. The posted block may still run later, and
        // its result is then dropped.
        latch.await(1500, TimeUnit.MILLISECONDS)
        return box.get()
    }

    private fun toMain(block: () -> Unit) {
        // Listener delivery always goes through the main looper, even when called from the main
        // thread.
        mainHandler.post { block() }
    }

    // ---------------- cached call state (written on the core thread) ----------------

    @Volatile private var lastCallActive = false
    @Volatile private var lastCallIncoming = false
    @Volatile private var lastCallState: Call.State? = null
    @Volatile private var lastRegState: RegistrationState? = null
    @Volatile private var lastCallParty: String? = null
    /** The current call's SIP / Call-ID, from the SDK call log. */
    @Volatile private var lastCallSipId: String? = null
    /** True when the peer's params have video enabled in the current call. */
    @Volatile private var lastRemoteVideo = false
    /** Dimensions of the remote video as last reported by the SDK (0 = no
     *  size known yet). */
    @Volatile private var lastRecvVideoW = 0
    @Volatile private var lastRecvVideoH = 0
    /** True when an incoming call's remote params asked for video. */
    @Volatile private var lastIncomingOffersVideo = false
    /** True when the current call's own params have video enabled. */
    @Volatile private var lastLocalVideo = false
    /** Username of the remote party, for call-log entries. */
    @Volatile private var lastCallPartyNumber: String? = null
    @Volatile private var mutedFlag = false

    @Volatile private var cameraOnFlag = true

    /**
     * The engine's core work is routed through onCore and runs on the core thread.
     */
    private val media = MediaEngine(context, prefs) { onCore(it) }

    // ---------------- core ----------------

    private var core: Core? = null

    private var account: Account? = null

    private val coreListener = object : CoreListenerStub() {
        override fun onAccountRegistrationStateChanged(
            core: Core,
            account: Account,
            state: RegistrationState,
            message: String,
        ) {
            // Ignore callbacks from previous accounts.
            if (account !== this@SipManager.account) {
                log("Previous account: $state — $message")
                return
            }
            lastRegState = state
            log("Registration: $state — $message")
            if (state == RegistrationState.Ok) {
                // Clean up stale auth_info after a successful registration
                coreHandler.postDelayed({
                    try { pruneStaleAuth() } catch (_: Exception) {}
                }, 5000L)
            }
            toMain { listener?.onRegistrationStateChanged(state, message) }
        }

        // Calls declined as busy because another call was already up. Their
        // later state changes are ignored; they are dropped once terminal.
        // Compared by identity.
        val declinedWaiting = mutableListOf<Call>()

        override fun onAudioDevicesListUpdated(core: Core) {
            // Device list changes re-apply the route only once a call has initialised it.
            if (routeInit) { applyOutputRoute(); notifyRoute() }
        }

        override fun onCallStateChanged(
            core: Core,
            call: Call,
            state: Call.State,
            message: String,
        ) {
            // A call we already declined as busy: only forget it once it ends.
            if (declinedWaiting.any { it === call }) {
                if (state == Call.State.End || state == Call.State.Released ||
                    state == Call.State.Error) {
                    declinedWaiting.removeAll { it === call }
                }
                return
            }
            // A second caller while another call is up: decline them as busy.
            if (state == Call.State.IncomingReceived) {
                // The consult leg does not count as "another call"; any other call that has not
                // reached End, Released or Error does.
                val waiting = core.calls.firstOrNull { c ->
                    c !== call && c !== consultCallRef &&
                        c.state != Call.State.End && c.state != Call.State.Released &&
                        c.state != Call.State.Error
                }
                if (waiting != null) {
                    // The call is added before decline() so that any state changes fired for it,
                    // including End or Released, hit the early return above and never overwrite
                    // the cached state of the call in progress.
                    declinedWaiting.add(call)
                    log("Call waiting: second incoming call from ${call.remoteAddress?.username ?: "?"} declined as busy")
                    try { call.decline(Reason.Busy) } catch (_: Exception) {}
                    return
                }
            }

            // A consult leg that failed or was cancelled: its later states are not the main call's.
            if (endedConsultLegs.any { it === call }) {
                if (state == Call.State.Released) endedConsultLegs.removeAll { it === call }
                return
            }
            // Consult-call (attended transfer) state has its own tiny lifecycle.
            if (call === consultCallRef) {
                // The consult leg updates only the consult fields, never the cached main-call
                // state.
                handleConsultStateInternal(state)
                return
            }
            // The main call ended while a consult leg is up:
            // drop the consult leg and its state rather than leaving it stuck.
            if (consultCallRef != null &&
                (state == Call.State.End || state == Call.State.Released || state == Call.State.Error) &&
                !consultCompleting
            ) {
                try { consultCallRef?.terminate() } catch (_: Exception) {}
                clearConsultInternal()
            }

            // SIP / Call-ID from the SDK call log.
            call.callLog?.callId?.takeIf { it.isNotBlank() }?.let { lastCallSipId = it }
            // Snapshot the remote party and video-ness while the Call object is valid.
            call.remoteAddress?.let {
                // Display name when it is not blank, otherwise the username.
                lastCallParty = it.displayName?.takeIf { v -> v.isNotBlank() } ?: it.username
                lastCallPartyNumber = it.username
            }
            // Video-ness is not re-read while an update is in progress.
            if (state != Call.State.Updating && state != Call.State.UpdatedByRemote &&
                state != Call.State.EarlyUpdating && state != Call.State.EarlyUpdatedByRemote) {
                lastRemoteVideo = call.remoteParams?.isVideoEnabled() == true
                lastLocalVideo = call.currentParams?.isVideoEnabled() == true
            }
            if (call.dir == Call.Dir.Incoming) {
                lastIncomingOffersVideo = call.remoteParams?.isVideoEnabled() == true
            }
            // Idle counts as inactive, along with the terminal states.
            lastCallActive = when (state) {
                Call.State.End, Call.State.Released, Call.State.Error, Call.State.Idle -> false
                else -> true
            }
            lastCallState = state

            if (call.dir == Call.Dir.Incoming) {
                lastCallIncoming = true
            }
            // The incoming flag lives only as long as the call is active.
            if (!lastCallActive) {
                lastCallIncoming = false
            }

            log("Call: $state — $message")

            when (state) {
                Call.State.OutgoingInit, Call.State.OutgoingProgress,
                Call.State.IncomingReceived, Call.State.Connected,
                Call.State.StreamsRunning -> {
                    // Runs on each of these states. Focus is requested once per call, and the
                    // route is initialised once, so repeats only re-apply the route.
                    primeForCallInternal()
                    if (state == Call.State.StreamsRunning) {
                        media.onCallLive()
                        startSampler()
                    }
                }
                Call.State.End, Call.State.Released, Call.State.Error -> {
                    // Only the LAST call ending resets the shared media/video state.
                    if (core.callsNb == 0) { stopSampler(); media.onCallEnded(); volumePrimed = false; restoreVideoCodecs(core) }
                    restoreAudioAfterCallInternal()
                    // Next call starts with camera and microphone on.
                    if (core.callsNb == 0) {
                        try {
                            // Capture and mic are re-enabled so the next call never inherits a
                            // mute or camera-off, and the flags match the core.
                            core.isVideoCaptureEnabled = true
                            core.isMicEnabled = true
                        } catch (_: Exception) {}
                        cameraOnFlag = true; mutedFlag = false
                    }
                }
                else -> {}
            }

            toMain { listener?.onCallStateChanged(call, state, message) }
        }

        override fun onGlobalStateChanged(core: Core, state: GlobalState, message: String) {
            log("Global: $state")
        }
    }

    fun start() {
        onCore {
            // start() is idempotent while a core exists; stop() clears core so it can be started
            // again.
            if (core != null) return@onCore
            val factory = Factory.instance()
            factory.setDebugMode(false, "InterconnectSoftphone")
            factory.enableLogCollection(LogCollectionState.Disabled)

            // Config is read from and written to linphone_rc in the app's files dir.
            val c = factory.createCore(
                context.filesDir.absolutePath + "/linphone_rc",
                null,
                context,
            )
            core = c
            // The listener is added before start(), so state callbacks from startup are seen.
            c.addListener(coreListener)

            // Only VP8 and H264 are offered for video.
            c.videoPayloadTypes.forEach { pt ->
                val mime = pt.mimeType.lowercase()
                // Only VP8 and H264 are enabled. The MIME type is lowercased, so case does not
                // matter.
                pt.enable(mime == "vp8" || mime == "h264")
            }

            // Video capability: capture and display on, accept inbound video
            // automatically.
            c.isVideoCaptureEnabled = true
            c.isVideoDisplayEnabled = true
            // Default video send quality: VGA @ 15fps.
            try {
                c.preferredVideoDefinition =
                    factory.createVideoDefinitionFromName("vga")
                c.preferredFramerate = 15f
            } catch (e: Exception) {
                log("video def: ${e.message}")
            }
            try {
                val policy = factory.createVideoActivationPolicy()
                // Incoming video is accepted automatically; outgoing calls start video only when
                // dial() asks for it.
                policy.automaticallyAccept = true
                policy.automaticallyInitiate = false
                c.videoActivationPolicy = policy
            } catch (e: Exception) {
                log("video policy: ${e.message}")
            }
            // Camera: pick a front camera by name; the user can flip from the UI.
            try {
                val camId = c.videoDevicesList
                    .firstOrNull { it.contains("Front", ignoreCase = true) || it.contains("front") }
                // With no camera name containing "front", the core's default camera is kept.
                if (camId != null) c.videoDevice = camId
            } catch (_: Exception) {}

            // Enable SRTP if supported on the platform.
            if (c.isMediaEncryptionSupported(MediaEncryption.SRTP)) {
                c.mediaEncryption = MediaEncryption.SRTP
                // SRTP is offered but not required, so calls to peers without SRTP can still
                // connect.
                c.isMediaEncryptionMandatory = false
            }

            // STUN for NAT traversal, on the SIP server.
            prefs.sipServer?.takeIf { it.isNotBlank() }?.let { c.stunServer = it }
            // The edited policy is written back to the core.
            c.natPolicy?.apply {
                isStunEnabled = true
                isIceEnabled = true
                c.natPolicy = this
            }

            c.start()
            log("Core started")

            try {
                // Native ringing is enabled after the core has started.
                c.setNativeRingingEnabled(true)
            } catch (e: Exception) {
                log("native ringing not supported: ${e.message}")
            }
            try { media.configure(c, prefs.sipServer) } catch (e: Exception) {
                log("media config failed: ${e.message}")
            }

            // Pre-select earpiece by default.
            try {
                // The earpiece becomes the default output until a call sets a route.
                c.audioDevices
                    .firstOrNull { it.type == AudioDevice.Type.Earpiece }
                    ?.let { c.outputAudioDevice = it }
            } catch (_: Exception) {}

            registerDeviceCallback()
            // The account is configured last, once the core is running.
            applyAccountFromPrefsInternal()
        }
    }

    fun stop() {
        onCore {
            stopSampler()
            media.network.stop()
            try {
                // The listener is removed first, so tearing down accounts delivers no callbacks.
                core?.removeListener(coreListener)
                core?.accountList?.forEach { core?.removeAccount(it) }
                core?.authInfoList?.forEach { core?.removeAuthInfo(it) }
                core?.stop()
            } catch (e: Exception) {
                log("stop error: ${e.message}")
            } finally {
                // Cleared in finally, so a failed stop still lets start() build a new core.
                core = null
                account = null
            }
        }
    }

    /** Pinned root CA installed right now, so a later application can be undone. */
    private var pinnedRootApplied = false

    /**
     * On SIP-over-TLS, trust the system root store plus the pinned site
     * authority for [server] (PinnedTls), if one is known. Otherwise a
     * previously applied pin is undone back to the system roots.
     */
    private fun applyTlsTrust(c: Core, server: String?, transport: TransportType) {
        // The pin is applied only on TLS; on UDP/TCP any pin applied earlier is reverted.
        val pin = if (transport == TransportType.Tls) PinnedTls.forHost(server) else null
        try {
            if (pin != null && PinnedTls.systemCaPem.isNotEmpty()) {
                // The system roots and the pinned authority are passed as one PEM bundle, so the
                // pin is trusted in addition to the normal roots.
                c.setRootCaData(PinnedTls.systemCaPem + pin.caPem)
                pinnedRootApplied = true
                log("SIP-TLS: trusting the pinned site authority of $server")
            } else if (pinnedRootApplied) {
                // Remove a pin applied by a previous config, back to system trust.
                c.setRootCaData(PinnedTls.systemCaPem)
                pinnedRootApplied = false
            }
        } catch (e: Exception) { log("SIP-TLS trust: ${e.message}") }
    }

    /** Re-apply account settings (call after a profile update or new credentials). */
    fun refreshAccount() {
        onCore { applyAccountFromPrefsInternal() }
    }

    /** Remove the SIP account from this phone: registration is disabled, all
     *  accounts are removed and, once none are left, all auth_info entries. */
    fun clearAccount() {
        onCore {
            val c = core ?: return@onCore
            // Registration is switched off on each account before it is removed.
            c.accountList.forEach { acc ->
                try {
                    val p = acc.params.clone().apply { isRegisterEnabled = false }
                    acc.params = p
                } catch (_: Exception) {}
            }
            c.accountList.forEach { c.removeAccount(it) }
            account = null

            // Full cleanup after 5 s
            coreHandler.postDelayed({
                try {
                    core?.let { cc ->
                        if (cc.accountList.isEmpty()) {
                            // No accounts left — safe to clear all auth_info
                            cc.authInfoList.forEach { cc.removeAuthInfo(it) }
                        }
                    }
                } catch (_: Exception) {}
            }, 5000L)

            log("Account removed by the administrator")
        }
    }

    private fun applyAccountFromPrefsInternal() {
        val c = core ?: return
        // Codecs are applied even when the credentials are incomplete.
        try { media.applyCodecs(c, prefs.sipServer) } catch (_: Exception) {}

        val server = prefs.sipServer
        val user = prefs.sipUser
        val password = prefs.sipPassword
        // The domain falls back to the server.
        val domain = prefs.sipDomain ?: server

        // Need all four to register. Anything missing → leave Core running
        // but unregistered.
        if (server.isNullOrBlank() || user.isNullOrBlank() ||
            password.isNullOrBlank() || domain.isNullOrBlank()
        ) {
            log("Skipping registration — credentials missing")
            // Remove all accounts when credentials are missing
            // Incomplete credentials remove every account; auth_info follows 5 s later if no
            // account has been added in the meantime.
            if (c.accountList.isNotEmpty()) {
                c.accountList.forEach { c.removeAccount(it) }
                account = null
            }
            // After 5 s, clear auth_info as well
            coreHandler.postDelayed({
                try {
                    core?.let { coreRef ->
                        // Only clear auth_info if no accounts are left
                        if (coreRef.accountList.isEmpty()) {
                            coreRef.authInfoList.forEach { coreRef.removeAuthInfo(it) }
                        }
                    }
                } catch (_: Exception) {}
            }, 5000L)
            return
        }

        val factory = Factory.instance()

        // Reuse existing AuthInfo if credentials unchanged — no churn.
        val existingAuth = c.authInfoList.find {
            // An entry matches if it holds the same plain password, or an HA1 computed for its
            // realm. For example, user "1001", realm "pbx" and password "x" must give ha1 ==
            // md5("1001:pbx:x").
            it.username == user && it.domain == domain &&
                (it.password == password || (it.ha1 != null && it.realm != null &&
                    it.ha1 == md5("$user:${it.realm}:$password")))
        }
        if (existingAuth == null) {
            // Remove any OLD auth_info for same user@domain before adding new one
            c.authInfoList.filter { it.username == user && it.domain == domain }
                .forEach { c.removeAuthInfo(it) }
            c.addAuthInfo(factory.createAuthInfo(user, null, password, null, null, domain))
        }

        val identity = factory.createAddress("sip:$user@$domain")
            ?: run { log("Failed to build identity address"); return }
        prefs.displayName?.let { identity.displayName = it }

        // Anything other than "udp" or "tcp", including an empty value, means TLS.
        val transport = when (prefs.sipTransport.lowercase()) {
            "udp" -> TransportType.Udp
            "tcp" -> TransportType.Tcp
            else -> TransportType.Tls
        }

        // Trust is set before the server address is built and registration is configured.
        applyTlsTrust(c, server, transport)
        // For example, host "pbx", port 5061 and TLS give "sip:pbx:5061;transport=tls".
        val serverAddrStr = "sip:" + server + ":" + prefs.sipPort + ";transport=" + transport.name.lowercase()
        val serverAddr = factory.createAddress(serverAddrStr)
            ?: run { log("Failed to build proxy address"); return }

        // Keep only the first account; reuse it when it is the same user@domain.
        val allAccounts = c.accountList
        // At most one account is kept; extra ones are removed.
        if (allAccounts.size > 1) {
            allAccounts.drop(1).forEach { c.removeAccount(it) }
        }

        val existingAcc = c.accountList.firstOrNull()
        if (existingAcc != null) {
            val cur = existingAcc.params
            // Same user@domain: the existing account is reused and not re-created.
            if (cur.identityAddress?.username == user &&
                cur.identityAddress?.domain == domain) {
                // Same account — skip the update when credentials, identity,
                // server and registration are already as configured.
                val needsUpdate = existingAuth == null || cur.identityAddress?.asString() != identity.asString() ||
                    cur.serverAddress?.asStringUriOnly() != serverAddr.asStringUriOnly() ||
                    !cur.isRegisterEnabled
                c.defaultAccount = existingAcc
                account = existingAcc
                if (!needsUpdate) {
                    // Nothing changed but not registered: registration is refreshed, unless it is
                    // already Ok or in Progress.
                    if (existingAcc.state != RegistrationState.Ok &&
                        existingAcc.state != RegistrationState.Progress) {
                        existingAcc.refreshRegister()
                    }
                    return
                }
                // Update params; refresh register only if the credentials changed.
                val newParams = cur.clone().apply {
                    this.identityAddress = identity
                    this.serverAddress = serverAddr
                    isRegisterEnabled = true
                    this.transport = transport
                    // Registration expiry of 600 s (10 minutes), the same as for a new account
                    // below.
                    this.expires = 600
                    isOutboundProxyEnabled = true
                }
                existingAcc.params = newParams
                if (existingAuth == null) {
                    existingAcc.refreshRegister()
                }
                log("Account updated: $user@$domain via $serverAddrStr")
                return
            }
            // Different account — remove existing.
            log("Switching account: ${cur.identityAddress?.username} -> $user")
            // A different user@domain replaces the old account entirely.
            c.removeAccount(existingAcc)
        }

        val params = c.createAccountParams().apply {
            identityAddress = identity
            serverAddress = serverAddr
            isRegisterEnabled = true
            this.transport = transport
            // Registration expiry in seconds.
            this.expires = 600
            isOutboundProxyEnabled = true
        }

        val acc = c.createAccount(params)
        c.addAccount(acc)
        c.defaultAccount = acc
        account = acc
        log("Account configured: $user@$domain via $serverAddrStr")
    }

    /** Strip auth_info entries no longer referenced by any account. */
    private fun pruneStaleAuth() {
        val c = core ?: return
        val liveIdents = c.accountList.mapNotNull { acc ->
            val id = acc.params?.identityAddress ?: return@mapNotNull null
            id.username to id.domain
        }.toSet()
        // `to` binds tighter than `!in`, so the (username, domain) pair is what is looked up in
        // liveIdents.
        c.authInfoList
            .filter { it.username to it.domain !in liveIdents }
            .forEach { c.removeAuthInfo(it) }
    }

    private fun md5(s: String): String {
        val md = MessageDigest.getInstance("MD5")
        val bytes = md.digest(s.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits. For a Byte, %x adds 256 to negatives, so -1
        // gives "ff", and the 16-byte digest becomes 32 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    fun dial(target: String, video: Boolean = false) {
        onCore {
            val c = core ?: run { log("Core not started"); return@onCore }
            account ?: run { log("No account"); return@onCore }
            // Calls go to sipDomain, or to sipServer when no domain is set.
            val domain = prefs.sipDomain ?: prefs.sipServer ?: return@onCore

            // Everything except letters, digits, '+', '*' and '#' is stripped. For example, "
            // 555-0100 " becomes "5550100".
            val cleaned = target.trim().replace(Regex("[^0-9a-zA-Z+*#]"), "")
            if (cleaned.isEmpty()) { log("Empty dial target"); return@onCore }

            val uri = if (cleaned.contains("@")) "sip:$cleaned" else "sip:$cleaned@$domain"
            val addr = Factory.instance().createAddress(uri) ?: run { log("Bad URI: $uri"); return@onCore }
            media.beforeCall(c)
            val params = c.createCallParams(null)?.apply {
                // Use the core's media encryption setting for this call.
                mediaEncryption = c.mediaEncryption
                isVideoEnabled = video
                // The path is set on every call; recording itself starts only through
                // toggleRecording.
                recordFile = newRecordPath()
            }
            val call = c.inviteAddressWithParams(addr, params!!)
            log("Dialing $uri video=$video (callId=${call?.callLog?.callId})")
        }
    }

    /** Accept the current (or first incoming) call. Video is only enabled
     *  when [video] is requested and the caller offered video. */
    fun acceptIncoming(video: Boolean = false) {
        onCore {
            val c = core ?: return@onCore
            // Prefers the current call, then the first incoming one.
            val call = c.currentCall
                ?: c.calls.firstOrNull { it.dir == Call.Dir.Incoming }
                ?: return@onCore
            media.beforeCall(c)
            val params = c.createCallParams(call)?.apply {
                // Video is accepted only if it was asked for and the caller's params offered it.
                isVideoEnabled = video && call.remoteParams?.isVideoEnabled() == true
                recordFile = newRecordPath()
            }
            call.acceptWithParams(params)
        }
    }

    /** Where the next call's recording is written: a new .mkv file in the
     *  app-specific external "recordings" directory. */
    private fun newRecordPath(): String {
        val dir = File(context.getExternalFilesDir(null), "recordings")
        dir.mkdirs()
        // One file per call, named by the epoch milliseconds at call setup.
        return File(dir, "call-${System.currentTimeMillis()}.mkv").absolutePath
    }

    // ---------------- attended transfer (consult) ----------------

    /** The second leg of an in-progress attended transfer (null = not in one). */
    private var consultCallRef: Call? = null
    /** Consult legs that failed or were cancelled while the main leg stays, until Released. */
    private val endedConsultLegs = mutableListOf<Call>()
    /** The main leg being consulted on (held while a consult call is up). */
    private var mainCallRef: Call? = null
    /** True while the consult leg is the audible one. */
    @Volatile private var consultActive = true
    @Volatile private var consultPhase: String? = null
    @Volatile private var consultParty: String? = null
    private var consultCompleting = false

    /** "dialing" / "ringing" / "connected" / "failed" / null — for the in-call UI. */
    fun consultPhase(): String? = consultPhase
    /** The consulted party (dialed target). */
    fun consultParty(): String? = consultParty
    /** True while the consult leg is the audible one (main is held). */
    fun consultActive(): Boolean = consultActive

    private fun handleConsultStateInternal(state: Call.State) {
        when (state) {
            Call.State.OutgoingInit, Call.State.OutgoingProgress -> {
                consultPhase = "dialing"
            }
            Call.State.OutgoingRinging, Call.State.OutgoingEarlyMedia -> {
                consultPhase = "ringing"
            }
            Call.State.Connected, Call.State.StreamsRunning -> {
                consultPhase = "connected"
            }
            Call.State.End, Call.State.Released, Call.State.Error -> {
                // Consult leg ended (busy / no answer / error). If it was
                // already completing, a terminal state here is expected.
                if (!consultCompleting && state != Call.State.Released) consultCallRef?.let { endedConsultLegs.add(it) }
                consultCallRef = null
                // During completion, the consult leg ending is the normal outcome, not a failure.
                if (consultCompleting) {
                    consultPhase = null
                } else {
                    consultPhase = "failed"
                    // After a failed consult, the main leg is treated as the audible one.
                    consultActive = false
                    // "failed" is shown for 2.5 s, then cleared.
                    mainHandler.postDelayed({
                        // Cleared only if no new consult has started and the phase is still
                        // "failed", so a newer attempt is not wiped.
                        if (consultCallRef == null && consultPhase == "failed") {
                            consultPhase = null
                            // Called directly because this runnable already runs on the main
                            // thread.
                            listener?.onConsultChanged()
                        }
                    }, 2500)
                }
            }
            else -> {}
        }
        log("Consult: $state")
        toMain { listener?.onConsultChanged() }
    }

    private fun clearConsultInternal() {
        consultCallRef = null
        mainCallRef = null
        consultCompleting = false
        // Reset to true, the default for the next consult.
        consultActive = true
        consultPhase = null
        consultParty = null
        toMain { listener?.onConsultChanged() }
    }

    /**
     * Attended transfer step 1: put the current call on hold and dial
     * [target] as a consult leg. The held call stays in place until the user
     * either completes ([completeAttendedTransfer]) or cancels
     * ([cancelAttendedTransfer]).
     */
    fun startAttendedTransfer(target: String) {
        onCore {
            val c = core ?: return@onCore
            val main = c.currentCall ?: c.calls.firstOrNull() ?: return@onCore
            // Only one consult leg at a time.
            if (consultCallRef != null) return@onCore // already mid-consult

            val domain = prefs.sipDomain ?: prefs.sipServer ?: return@onCore
            // Unlike dial and blind transfer, '@' and '.' are kept here, so a full user@host
            // target can be consulted.
            val cleaned = target.trim().replace(Regex("[^0-9a-zA-Z+*#@.]"), "")
            if (cleaned.isEmpty()) return@onCore
            val uri = if (cleaned.contains("@")) "sip:$cleaned" else "sip:$cleaned@$domain"
            val addr = Factory.instance().createAddress(uri) ?: run { log("Bad consult URI: $uri"); return@onCore }

            // Hold the main leg first, then dial the consult leg audio-only.
            try { main.pause() } catch (e: Exception) { log("consult hold failed: ${e.message}") }
            val params = c.createCallParams(null)?.apply { isVideoEnabled = false } ?: return@onCore

            mainCallRef = main
            consultCompleting = false
            consultParty = cleaned
            consultActive = true
            consultCallRef = c.inviteAddressWithParams(addr, params)
            // If the invite fails, the consult state is cleared and the held main call is resumed.
            if (consultCallRef == null) {
                log("Consult invite failed")
                clearConsultInternal()
                try { main.resume() } catch (_: Exception) {}
            } else {
                consultPhase = "dialing"
                toMain { listener?.onConsultChanged() }
            }
        }
    }

    /** Swap which leg is audible/held (toggle main <-> consult). */
    fun swapAttendedLegs() {
        onCore {
            val main = mainCallRef ?: return@onCore
            val cons = consultCallRef ?: return@onCore
            // Swapping is allowed only once the consult leg is running or paused, not while it is
            // still ringing.
            if (cons.state != Call.State.StreamsRunning && cons.state != Call.State.Paused &&
                cons.state != Call.State.PausedByRemote) return@onCore
            try {
                if (consultActive) {
                    cons.pause(); main.resume(); consultActive = false
                } else {
                    main.pause(); cons.resume(); consultActive = true
                }
            } catch (e: Exception) { log("swap failed: ${e.message}") }
            toMain { listener?.onConsultChanged() }
        }
    }

    /** Attended transfer: connect the held main call to the consulted party. */
    fun completeAttendedTransfer() {
        onCore {
            val main = mainCallRef ?: return@onCore
            val cons = consultCallRef ?: return@onCore
            // Set before the transfer so that the main leg's terminal state, seen in
            // onCallStateChanged, does not terminate the consult leg.
            consultCompleting = true
            try {
                main.transferToAnother(cons)
                log("Attended transfer completed")
            } catch (e: Exception) {
                consultCompleting = false
                log("Attended transfer failed: ${e.message}")
            }
        }
    }

    /** Drop the consult leg and resume the held main call. */
    fun cancelAttendedTransfer() {
        onCore {
            // Both legs are captured before clearConsultInternal nulls the references.
            val main = mainCallRef
            val cons = consultCallRef
            try { cons?.terminate() } catch (_: Exception) {}
            cons?.let { endedConsultLegs.add(it) }
            clearConsultInternal()
            try { main?.resume() } catch (_: Exception) {}
        }
    }

    /** Blind (unattended) transfer: send the current call to [target]. */
    fun transferCall(target: String) {
        onCore {
            val c = core ?: return@onCore
            val call = c.currentCall ?: c.calls.firstOrNull() ?: return@onCore
            val domain = prefs.sipDomain ?: prefs.sipServer ?: return@onCore
            val cleaned = target.trim().replace(Regex("[^0-9a-zA-Z+*#]"), "")
            if (cleaned.isEmpty()) return@onCore
            val uri = if (cleaned.contains("@")) "sip:$cleaned" else "sip:$cleaned@$domain"
            val refer = Factory.instance().createAddress(uri) ?: return@onCore
            try {
                call.transferTo(refer)
                log("Transfer -> $uri")
            } catch (e: Exception) {
                log("Transfer failed: ${e.message}")
            }
        }
    }

    /** Toggle local recording of the current call. Returns the new
     *  recording state. */
    fun toggleRecording(): Boolean = onCoreSync(false) {
        val c = core
        val call = c?.currentCall ?: c?.calls?.firstOrNull() ?: return@onCoreSync false
        // The call params' recording flag decides the direction, and the new state is returned.
        val rec = call.params?.isRecording == true
        if (rec) { call.stopRecording(); log("Recording stopped"); false }
        else { call.startRecording(); log("Recording started"); true }
    }

    /** True when the PEER has video enabled in the current call. */
    fun remoteHasVideo(): Boolean = lastRemoteVideo
    /** True when the last incoming call's remote params asked for video. */
    fun incomingOffersVideo(): Boolean = lastIncomingOffersVideo
    /** True when OUR call params have video enabled. */
    fun localVideoEnabled(): Boolean = lastLocalVideo
    /** Current camera state as set by the user. */
    fun cameraOn(): Boolean = cameraOnFlag

    /** The current call's SIP / Call-ID. */
    fun currentCallSipId(): String? = lastCallSipId

    /** True when the microphone is muted. */
    fun isMuted(): Boolean = mutedFlag

    // ---------------- picture-in-picture: keep the camera capturing while invisible

    /**
     * Re-enables video capture when the user's camera toggle is on but
     * capture was switched off, so the peer keeps seeing the user while the
     * UI is in the background.
     */
    fun keepCameraForBackground() {
        onCore {
            val c = core ?: return@onCore
            // The user's camera-off is respected; capture is only turned back on when the user
            // left the camera on.
            if (!cameraOnFlag) return@onCore   // user turned the camera off — leave it off
            try {
                if (!c.isVideoCaptureEnabled) {
                    c.isVideoCaptureEnabled = true
                    log("Camera capture kept on for picture-in-picture")
                }
            } catch (e: Exception) { log("keepCameraForBackground failed: ${e.message}") }
        }
    }

    /** Video on/off mid-call via re-INVITE. */
    fun setVideoEnabled(on: Boolean) {
        onCore {
            val c = core ?: return@onCore
            val call = c.currentCall ?: c.calls.firstOrNull() ?: return@onCore
            try {
                val p = c.createCallParams(call) ?: return@onCore
                p.isVideoEnabled = on
                call.update(p)
                log("Video ${if (on) "enabled" else "disabled"} (re-INVITE)")
            } catch (e: Exception) { log("setVideoEnabled failed: ${e.message}") }
        }
    }

    /**
     * Camera toggle. ON = send+receive video (SendRecv).
     * OFF = receive the peer only (RecvOnly), with capture switched off.
     * Audio is untouched. Takes effect via re-INVITE.
     */
    fun setCameraOn(on: Boolean) {
        onCore {
            val c = core ?: return@onCore
            // The flag and capture are set even with no call, so the choice also applies to the
            // next call.
            cameraOnFlag = on
            media.onUserCamera(on)
            c.isVideoCaptureEnabled = on
            val call = c.currentCall ?: c.calls.firstOrNull() ?: return@onCore
            try {
                val p = c.createCallParams(call) ?: return@onCore
                p.isVideoEnabled = true   // always keep the video stream open
                p.videoDirection = if (on) MediaDirection.SendRecv else MediaDirection.RecvOnly
                call.update(p)
                log("Camera ${if (on) "on (SendRecv)" else "off (RecvOnly)"}")
            } catch (e: Exception) { log("setCameraOn failed: ${e.message}") }
        }
    }

    /** Cycle to the next camera, skipping the static-picture device. */
    fun switchCamera() {
        onCore {
            val c = core ?: return@onCore
            try {
                // The static-picture device is excluded; fewer than two real cameras means nothing
                // to switch.
                val devs = c.videoDevicesList.filterNot { it.contains("Static", ignoreCase = true) }
                if (devs.size < 2) return@onCore
                // A device not in the list gives index -1, so (−1 + 1) % n selects the first. With
                // 3 devices, index 2 wraps to 0.
                val i = devs.indexOf(c.videoDevice)
                c.videoDevice = devs[(i + 1) % devs.size]
                log("Camera -> ${c.videoDevice}")
            } catch (e: Exception) { log("switchCamera failed: ${e.message}") }
        }
    }

    /** Re-read the received video size of the current call. Async (results via
     *  [cachedVideoSize]). */
    fun refreshVideoSize() {
        onCore {
            val c = core
            val call = c?.currentCall ?: c?.calls?.firstOrNull() ?: return@onCore
            try {
                val def = call.currentParams?.receivedVideoDefinition ?: return@onCore
                // Zero sizes are ignored, so the last known size is kept until a real one arrives.
                if (def.width > 0 && def.height > 0) {
                    lastRecvVideoW = def.width
                    lastRecvVideoH = def.height
                }
            } catch (_: Exception) {}
        }
    }

    /** Last cached remote frame size, or null until a call reports one.
     *  Main-thread safe (plain volatile reads). */
    fun cachedVideoSize(): Pair<Int, Int>? =
        if (lastRecvVideoW > 0 && lastRecvVideoH > 0) lastRecvVideoW to lastRecvVideoH else null

    /** Bind the remote and preview windows for video. The preview is enabled
     *  only when a preview window is given. */
    fun setVideoWindows(remote: Any?, preview: Any?) {
        onCore {
            val c = core ?: return@onCore
            try {
                c.nativeVideoWindowId = remote
                c.nativePreviewWindowId = preview
                // Preview follows the preview window: no window, no preview.
                c.isVideoPreviewEnabled = preview != null
            } catch (e: Exception) { log("setVideoWindows failed: ${e.message}") }
        }
    }

    fun rejectIncoming() {
        onCore {
            val c = core ?: return@onCore
            val call = c.currentCall
                ?: c.calls.firstOrNull { it.dir == Call.Dir.Incoming }
                ?: return@onCore
            call.decline(Reason.Declined)
        }
    }

    fun hangup() {
        onCore {
            val c = core ?: return@onCore
            // If a consult leg is up, hang up BOTH legs (and tear down state).
            if (consultCallRef != null) {
                // With a consult in progress, every call is terminated, not just the current one.
                c.calls.forEach { try { it.terminate() } catch (_: Exception) {} }
                clearConsultInternal()
                return@onCore
            }
            // With no current call, every call is terminated.
            c.currentCall?.terminate() ?: c.calls.forEach { it.terminate() }
        }
    }

    /**
     * Send a DTMF digit on the current call. Used by the keypad inside an
     * active call.
     */
    fun sendDtmf(digit: Char) {
        onCore {
            val c = core ?: return@onCore
            val call = c.currentCall ?: c.calls.firstOrNull() ?: return@onCore
            try {
                call.sendDtmf(digit)
            } catch (e: Exception) {
                log("DTMF '$digit' failed: ${e.message}")
            }
        }
    }

    /** Pause/resume current call. Synchronous: the caller needs the new paused
     *  state right away. Returns true when now paused. */
    fun togglePause(): Boolean = onCoreSync(false) {
        val c = core ?: return@onCoreSync false
        val call = c.currentCall ?: c.calls.firstOrNull() ?: return@onCoreSync false
        // Pausing counts as paused, so a second tap during the transition resumes the call.
        return@onCoreSync if (call.state == Call.State.Paused || call.state == Call.State.Pausing) {
            call.resume(); false
        } else {
            call.pause(); true
        }
    }

    /**
     * Explicitly set the hold state (true = paused, false = resumed). Unlike
     * [togglePause] this acts on the given desired state. No-op if the call is
     * already in the requested state.
     */
    fun setPaused(on: Boolean) {
        onCore {
            val c = core ?: return@onCore
            val call = c.currentCall ?: c.calls.firstOrNull() ?: return@onCore
            // Pausing counts as paused here too, so a pause in flight is not requested twice.
            val isPaused = call.state == Call.State.Paused || call.state == Call.State.Pausing
            if (on && !isPaused) call.pause()
            else if (!on && isPaused) call.resume()
        }
    }

    // ---------------- status accessors (cached, main-thread safe) ----------------

    fun currentCallParty(): String? = lastCallParty
    /** Remote party's username, for call-log entries. */
    fun currentCallPartyNumber(): String? = lastCallPartyNumber

    /** Boolean form of the route: speaker or phone. */
    fun routeToSpeaker(on: Boolean) = setSpeaker(on)

    // ---------------- in-call audio route (3-way) ----------------

    @Volatile private var pendingRoute: AudioRoute? = null
    @Volatile private var routeInit = false
    @Volatile private var btName: String? = null
    @Volatile private var route: AudioRoute = AudioRoute.PHONE
    private var wiredPresent = false
    private var deviceCbRegistered = false
    // Device (dis)connect callbacks hand the route update over to the core thread.
    private val deviceCallback = object : AudioDeviceCallback() {
        // Delivered on the main thread (registered with mainHandler) and handed to the core
        // thread, where route state is kept.
        override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>) { onCore { onDevicesChanged() } }
        override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) { onCore { onDevicesChanged() } }
    }

    // Lost focus during a call is only recorded as an event; when focus comes
    // back the call's audio route is primed again.
    @Volatile private var focusLost = false
    /**
     * Delivered on the main handler; the work is moved to the core thread like every other route
     * change.
     */
    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        onCore {
            when (change) {
                AudioManager.AUDIOFOCUS_LOSS,
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                    // Only the first loss during a call is recorded; later losses before a gain
                    // add no event.
                    if (lastCallActive && !focusLost) {
                        focusLost = true
                        media.events.add("Audio interrupted by another app or a phone call")
                    }
                }
                AudioManager.AUDIOFOCUS_GAIN,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT -> if (focusLost) {
                    focusLost = false
                    if (lastCallActive) {
                        media.events.add("Audio focus is back: call audio route restored")
                        primeForCallInternal()
                    }
                }
            }
        }
    }

    private var focusRequest: AudioFocusRequest? = null

    /** Request transient voice-call audio focus, unless Telecom is active
     *  (it owns call audio focus then) or focus is already held. */
    private fun requestCallFocusInternal() {
        // Under Telecom no focus is requested here, and focusRequest stays null.
        if (TelecomBridge.active) return
        try {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // One request per call. The request is kept whether or not focus was granted, so it is
            // not requested again until abandonCallFocusInternal clears it.
            if (focusRequest != null) return
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attrs)
                .setOnAudioFocusChangeListener(focusListener, mainHandler)
                .build()
            am.requestAudioFocus(req)
            focusRequest = req
        } catch (e: Exception) { log("audio focus request failed: ${e.message}") }
    }

    private fun abandonCallFocusInternal() {
        focusLost = false
        try {
            val req = focusRequest ?: return
            focusRequest = null
            (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
                .abandonAudioFocusRequest(req)
        } catch (_: Exception) {}
    }

    private fun primeForCallInternal() {
        requestCallFocusInternal()
        // Communication mode is set on every prime, before the output route is applied.
        try { (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode = AudioManager.MODE_IN_COMMUNICATION }
        catch (e: Exception) { log("primeForCall failed: ${e.message}") }
        // Route is decided once per call: Bluetooth if present, else the phone. routeInit is
        // cleared again when audio is restored after a call.
        if (!routeInit) {
            refreshBluetooth()
            wiredPresent = callDevices(audioManager()).any { isWired(it) }
            route = if (btName != null) AudioRoute.BLUETOOTH else AudioRoute.PHONE
            routeInit = true
            log("Audio route: $route${btName?.let { " ($it)" } ?: ""}")
        }
        applyOutputRoute()
        // Once per call, on the earpiece route and when the tuning asks for it:
        // raise the voice-call volume to its maximum.
        if (!volumePrimed && lastRouteKind == RouteKind.EARPIECE
            && media.tuning().earpieceVolumeAtStart) {
            volumePrimed = true
            try {
                val a = audioManager()
                a.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                    a.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0)
            } catch (_: Exception) {}
        }
        notifyRoute()
    }

    private var volumePrimed = false

    private fun audioManager() = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * BLE headsets are counted only on API 31+, where that device type exists.
     */
    private fun isBt(d: AudioDeviceInfo) =
        d.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && d.type == AudioDeviceInfo.TYPE_BLE_HEADSET)
    private fun isWired(d: AudioDeviceInfo) =
        d.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || d.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
        d.type == AudioDeviceInfo.TYPE_USB_HEADSET

    private fun callDevices(am: AudioManager): List<AudioDeviceInfo> = try {
        // API 31+ lists only devices usable for communication; older versions list all outputs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.availableCommunicationDevices
        else am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList()
    } catch (_: Exception) { emptyList() }

    private fun refreshBluetooth() {
        // The first Bluetooth device wins. Its name falls back to "Bluetooth" when the product
        // name is missing or blank, so btName != null means a device is present.
        val bt = callDevices(audioManager()).firstOrNull { isBt(it) }
        btName = if (bt == null) null
            else bt.productName?.toString()?.trim()?.takeIf { it.isNotEmpty() } ?: "Bluetooth"
    }

    private fun onDevicesChanged() {
        val hadBt = btName != null
        refreshBluetooth()
        val hasBt = btName != null
        val hadWired = wiredPresent
        wiredPresent = callDevices(audioManager()).any { isWired(it) }
        // Before a call has primed routing, only the UI is told. The route itself is chosen on the
        // next prime.
        if (!routeInit) { notifyRoute(); return }
        var changed = false
        if (hadBt != hasBt) {
            // A newly connected Bluetooth device takes the route. Losing it drops a Bluetooth
            // route back to the phone, and other routes are kept.
            if (hasBt) route = AudioRoute.BLUETOOTH
            else if (route == AudioRoute.BLUETOOTH) route = AudioRoute.PHONE
            media.events.add(if (hasBt) "Bluetooth headset connected" else "Bluetooth headset disconnected")
            changed = true
        }
        if (hadWired != wiredPresent) {
            // Plugging in a wired headset moves speaker audio to the headset (PHONE resolves to
            // wired). Unplugging keeps PHONE, which then resolves to the earpiece.
            if (wiredPresent && route == AudioRoute.SPEAKER) route = AudioRoute.PHONE
            media.events.add(if (wiredPresent) "Wired headset connected" else "Wired headset disconnected")
            changed = true
        }
        if (changed) applyOutputRoute()
        notifyRoute()
    }

    private fun registerDeviceCallback() {
        if (deviceCbRegistered) return
        try { audioManager().registerAudioDeviceCallback(deviceCallback, mainHandler); deviceCbRegistered = true }
        catch (e: Exception) { log("audio device callback failed: ${e.message}") }
    }

    fun primeForCall() { onCore { primeForCallInternal() } }

    fun audioRoute(): AudioRoute = route
    fun bluetoothName(): String? = btName

    fun setRoute(r: AudioRoute) {
        onCore {
            pendingRoute = r
            // Debounce: only the last route requested within 120 ms is applied.
            coreHandler.removeCallbacks(routeApply)
            coreHandler.postDelayed(routeApply, 120) // debounce rapid double-taps
        }
    }

    private val routeApply = Runnable {
        val pr = pendingRoute ?: return@Runnable
        pendingRoute = null
        refreshBluetooth()
        // A Bluetooth request with no Bluetooth present becomes PHONE.
        route = if (pr == AudioRoute.BLUETOOTH && btName == null) AudioRoute.PHONE else pr
        applyOutputRoute()
        notifyRoute()
    }

    private fun notifyRoute() = toMain { listener?.onAudioRouteChanged() }

    // Time of our last Telecom setAudioRoute; route reports from Telecom shortly
    // after it are ignored in [onTelecomRoute].
    @Volatile private var lastTelecomRouteAt = 0L

    // Kind of route last applied, as told to the media engine.
    @Volatile private var lastRouteKind: RouteKind = RouteKind.EARPIECE

    /** Applies [route] to the SDK's audio devices, Android's communication
     *  device and the Telecom connection, then tells the media engine which
     *  route the call is on. */
    private fun applyOutputRoute() {
        val am = audioManager()
        // Verify a requested Bluetooth is actually connected; else fall to phone.
        refreshBluetooth()
        // Bluetooth is re-checked here, so a route naming a device that has gone falls back to the
        // phone.
        if (route == AudioRoute.BLUETOOTH && btName == null) route = AudioRoute.PHONE
        val devs = callDevices(am)
        val wired = devs.firstOrNull { isWired(it) }
        try {
            val core = this.core ?: return
            val speaker = pickDevice(core, AudioDevice.Capabilities.CapabilityPlay, AudioDevice.Type.Speaker)
            val btPlay = pickDevice(core, AudioDevice.Capabilities.CapabilityPlay, AudioDevice.Type.Bluetooth)
            // Preference order: headset, headphones, USB, then the earpiece if the SDK lists no
            // wired device yet.
            val wiredPlay = pickDevice(core,
                AudioDevice.Capabilities.CapabilityPlay,
                AudioDevice.Type.Headset,
                AudioDevice.Type.Headphones,
                AudioDevice.Type.GenericUsb,
                AudioDevice.Type.Earpiece)
            val earPlay = pickDevice(core, AudioDevice.Capabilities.CapabilityPlay, AudioDevice.Type.Earpiece)
            val out = when (route) {
                AudioRoute.SPEAKER -> speaker
                AudioRoute.BLUETOOTH -> btPlay
                // PHONE means wired when Android reports a wired device, otherwise the earpiece.
                // The same test drives the Android, Telecom and media route kinds below.
                AudioRoute.PHONE -> if (wired != null) wiredPlay else earPlay
            }

            val speakerRec = pickDevice(core, AudioDevice.Capabilities.CapabilityRecord, AudioDevice.Type.Microphone)
            // Bluetooth recording falls back to the built-in microphone if the SDK has no
            // Bluetooth capture device.
            val btRec = pickDevice(core, AudioDevice.Capabilities.CapabilityRecord, AudioDevice.Type.Bluetooth, AudioDevice.Type.Microphone)
            val wiredRec = pickDevice(core,
                AudioDevice.Capabilities.CapabilityRecord,
                AudioDevice.Type.Headset,
                AudioDevice.Type.GenericUsb,
                AudioDevice.Type.Microphone)
            val earRec = pickDevice(core, AudioDevice.Capabilities.CapabilityRecord, AudioDevice.Type.Microphone)
            val inp = when (route) {
                AudioRoute.SPEAKER -> speakerRec
                AudioRoute.BLUETOOTH -> btRec
                AudioRoute.PHONE -> if (wired != null) wiredRec else earRec
            }

            // Apply to BOTH Core (Core-level default) and the live Call.
            if (out != null) { core.outputAudioDevice = out; core.currentCall?.outputAudioDevice = out }
            if (inp != null) { core.inputAudioDevice = inp; core.currentCall?.inputAudioDevice = inp }
        } catch (e: Exception) { log("applyOutputRoute (linphone) failed: ${e.message}") }

        try {
            // API 31+: the communication device is chosen explicitly; none matching clears any
            // earlier choice.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val sel = when (route) {
                    AudioRoute.SPEAKER -> devs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                    AudioRoute.BLUETOOTH -> devs.firstOrNull { isBt(it) }
                    AudioRoute.PHONE -> wired ?: devs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
                }
                if (sel != null) am.setCommunicationDevice(sel) else am.clearCommunicationDevice()
            } else {
                // Before API 31, Bluetooth goes through SCO with speakerphone off, and other
                // routes stop SCO if it is on.
                if (route == AudioRoute.BLUETOOTH) { am.isSpeakerphoneOn = false; am.startBluetoothSco(); am.setBluetoothScoOn(true) }
                else { if (am.isBluetoothScoOn) { am.setBluetoothScoOn(false); am.stopBluetoothSco() }
                       am.isSpeakerphoneOn = (route == AudioRoute.SPEAKER) }
            }
        } catch (e: Exception) { log("applyOutputRoute (android) failed: ${e.message}") }
        try {
            val type = when (route) {
                AudioRoute.SPEAKER -> CallAudioState.ROUTE_SPEAKER
                AudioRoute.BLUETOOTH -> CallAudioState.ROUTE_BLUETOOTH
                AudioRoute.PHONE -> if (wired != null) CallAudioState.ROUTE_WIRED_HEADSET
                                    else CallAudioState.ROUTE_EARPIECE
            }
            TelecomBridge.connection?.let {
                // Stamped before setAudioRoute so that Telecom echoing our own request back within
                // 1.5 s is ignored by onTelecomRoute.
                lastTelecomRouteAt = SystemClock.elapsedRealtime()
                it.setAudioRoute(type)
            }
        } catch (e: Exception) { log("applyOutputRoute (telecom) failed: ${e.message}") }
        // Tell the media engine which route the call is on.
        val routeKind = when (route) {
            AudioRoute.SPEAKER -> RouteKind.SPEAKER
            AudioRoute.BLUETOOTH -> RouteKind.BLUETOOTH
            AudioRoute.PHONE -> if (wired != null) RouteKind.WIRED
                                else RouteKind.EARPIECE
        }
        lastRouteKind = routeKind
        val routeName = when (routeKind) {
            RouteKind.SPEAKER -> "Speaker"
            RouteKind.BLUETOOTH -> btName ?: "Bluetooth"
            RouteKind.WIRED -> "Wired headset"
            else -> "Phone"
        }
        core?.let { try { media.onRoute(it, routeKind, routeName, lastCallActive) } catch (_: Exception) {} }
    }

    private fun pickDevice(core: Core, capability: AudioDevice.Capabilities, vararg types: AudioDevice.Type): AudioDevice? {
        // The order of types is the preference order; the first device with that type and
        // capability wins. The result is null if none match.
        for (t in types) core.audioDevices.firstOrNull { it.type == t && it.hasCapability(capability) }?.let { return it }
        return null
    }

    /**
     * Telecom reports a route change. Only changes to or from Bluetooth are
     * followed, and a change to Bluetooth only while a Bluetooth device is
     * present. Reports within 1.5 s of our own Telecom route request are
     * ignored.
     */
    fun onTelecomRoute(telecomRoute: Int) {
        onCore {
            if (!routeInit) return@onCore
            // Reports within 1500 ms of our own setAudioRoute are treated as echoes of it.
            if (SystemClock.elapsedRealtime() - lastTelecomRouteAt < 1500) return@onCore
            val seen = when {
                telecomRoute == CallAudioState.ROUTE_BLUETOOTH -> AudioRoute.BLUETOOTH
                telecomRoute == CallAudioState.ROUTE_SPEAKER -> AudioRoute.SPEAKER
                else -> AudioRoute.PHONE // earpiece / wired / streaming
            }
            if (seen == route) return@onCore
            // Only changes to or from Bluetooth are followed. A Telecom switch between speaker and
            // earpiece is ignored, and the user's choice stands.
            if (seen == AudioRoute.BLUETOOTH || route == AudioRoute.BLUETOOTH) {
                refreshBluetooth()
                if (seen == AudioRoute.BLUETOOTH && btName == null) return@onCore
                route = seen
                media.events.add("Audio route changed by the system: " +
                    (if (seen == AudioRoute.BLUETOOTH) "Bluetooth" else "phone"))
                applyOutputRoute()
                notifyRoute()
            }
        }
    }

    /** Restore Android audio mode/devices after a call. */
    fun restoreAudioAfterCall() { onCore { restoreAudioAfterCallInternal() } }
    private fun restoreAudioAfterCallInternal() {
        abandonCallFocusInternal()
        // A debounced route change still pending would otherwise be applied after the call's audio
        // has been reset.
        coreHandler.removeCallbacks(routeApply); pendingRoute = null
        try {
            val am = (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.clearCommunicationDevice()
            else { if (am.isBluetoothScoOn) { am.setBluetoothScoOn(false); am.stopBluetoothSco() }
                   am.isSpeakerphoneOn = false }
            am.mode = AudioManager.MODE_NORMAL
        } catch (_: Exception) {}
        // Next call starts fresh: route back to phone, re-initialised on prime.
        route = AudioRoute.PHONE; routeInit = false
        notifyRoute()
    }

    // ---------------- media sampler (core thread) ----------------

    @Volatile private var samplerOn = false

    private fun startSampler() {
        // Idempotent: StreamsRunning can repeat (for example after a re-INVITE) without starting a
        // second loop.
        if (samplerOn) return
        samplerOn = true
        // The first sample is taken 1 s after streams start running.
        coreHandler.postDelayed(sampler, 1000)
    }
    private fun stopSampler() { samplerOn = false; coreHandler.removeCallbacks(sampler) }

    // Samples the live call once a second while [samplerOn].
    private val sampler = object : Runnable {
        override fun run() {
            // Checked again because a run already queued when stopSampler ran would otherwise
            // sample once more.
            if (!samplerOn) return
            try { sampleOnce() } catch (e: Exception) {
                logRaw("media sample: ${e.message}")
            }
            // Re-posts itself every 1000 ms until samplerOn is cleared.
            coreHandler.postDelayed(this, 1000)
        }
    }

    private fun sampleOnce() {
        val c = core ?: return
        // The first running call that is not the consult leg.
        val call = c.calls.firstOrNull {
            // The consult leg is never sampled, so network video actions only affect the main
            // call.
            it !== consultCallRef && it.state == Call.State.StreamsRunning
        } ?: return
        val action = media.sample(c, call, cameraOnFlag)
        when (action) {
            is VideoAction.Pause -> pauseVideoForNetwork(c, call)
            is VideoAction.Resume -> resumeVideoAfterNetwork(c, call, action.spec)
            null -> {}
        }
    }

    // ---------------- video rescue ----------------

    private fun pauseVideoForNetwork(c: Core, call: Call) {
        try {
            val p = c.createCallParams(call) ?: return
            // The video stream is kept open as RecvOnly, so the peer's video keeps arriving while
            // ours is paused.
            p.isVideoEnabled = true
            p.videoDirection = MediaDirection.RecvOnly
            call.update(p)
            media.videoPaused()
        } catch (e: Exception) { logRaw("pause video failed: ${e.message}") }
    }

    private fun resumeVideoAfterNetwork(c: Core, call: Call, spec: VideoSpec) {
        // A camera the user has switched off is not resumed by the network logic.
        if (!cameraOnFlag) return
        try {
            // Definition and framerate are set on the core first, so the params built next carry
            // the new spec.
            c.setPreferredVideoDefinition(Factory.instance().createVideoDefinitionFromName(spec.name))
            c.preferredFramerate = spec.fps
            val p = c.createCallParams(call) ?: return
            p.isVideoEnabled = true
            p.videoDirection = MediaDirection.SendRecv
            call.update(p)
            media.videoResumed(spec)
        } catch (e: Exception) { logRaw("resume video failed: ${e.message}") }
    }

    /**
     * Group/conference video goes out on VP8: when the running call uses
     * another video codec and VP8 is enabled, the other video payload types
     * are disabled and the call is updated. The codec table is restored on
     * call end.
     */
    fun useVp8ForGroupVideo() {
        onCore {
            val c = core ?: return@onCore
            val call = c.calls.firstOrNull {
                it !== consultCallRef && it.state == Call.State.StreamsRunning
            } ?: return@onCore
            val cur = call.currentParams?.usedVideoPayloadType?.mimeType ?: return@onCore
            // Already on VP8: nothing to do.
            if (cur.equals("VP8", ignoreCase = true)) return@onCore
            val vp8Enabled = c.videoPayloadTypes.any {
                it.mimeType.equals("VP8", ignoreCase = true) && it.enabled()
            }
            // Without an enabled VP8 nothing is narrowed, so the call never loses all its video
            // codecs.
            if (!vp8Enabled) return@onCore
            c.videoPayloadTypes
                .filter { !it.mimeType.equals("VP8", ignoreCase = true) && it.enabled() }
                .forEach { it.enable(false) }
            // Set before the update, so the codec table is restored at call end even if the update
            // throws.
            videoCodecsNarrowed = true
            try {
                val p = c.createCallParams(call) ?: return@onCore
                call.update(p)
                media.events.add("Group video: our video moves from $cur to VP8 " +
                    "(the conference mixes VP8)")
            } catch (e: Exception) { logRaw("VP8 switch failed: ${e.message}") }
        }
    }

    /** Codec table narrowed by [useVp8ForGroupVideo]; restored to VP8/H264
     *  when the last call ends. */
    @Volatile private var videoCodecsNarrowed = false

    private fun restoreVideoCodecs(c: Core) {
        if (!videoCodecsNarrowed) return
        // Back to the VP8/H264 set enabled in start().
        videoCodecsNarrowed = false
        c.videoPayloadTypes.forEach { p ->
            p.enable(p.mimeType.lowercase() in setOf("vp8", "h264"))
        }
    }

    // ---------------- public status read-outs (for ViewModel) ----------------

    /** Media engine snapshot. */
    fun mediaSnapshot(): MediaSnapshot = media.snapshot

    /** Media event timeline. */
    fun mediaEvents(): List<MediaEvents.Event> =
        media.events.all()

    /** Current quality tier. */
    fun qualityTier(): Tier? = media.tier

    /** True while the media engine has paused our video because of the network. */
    fun videoPausedByNetwork(): Boolean = media.videoPausedByNetwork

    /** User echo-canceller choice from preferences (AUTO when unset or unknown). */
    fun aecChoice(): AecChoice {
        // An unset or unrecognised stored name falls back to AUTO.
        return try { AecChoice.valueOf(
            prefs.aecChoice ?: AecChoice.AUTO.name) }
        catch (_: Exception) { AecChoice.AUTO }
    }
    /**
     * The core is passed as it is, and may be null before start().
     */
    fun setAecChoice(choice: AecChoice) = onCore { media.setAecChoice(core, choice) }

    /** Set the in-call microphone mute state. */
    fun setMuted(muted: Boolean) {
        onCore {
            // The flag is set even with no core, so isMuted reflects the user's choice.
            mutedFlag = muted
            core?.let { it.isMicEnabled = !muted }
        }
    }

    /** Route the active call's audio to the loudspeaker. */
    fun setSpeaker(on: Boolean) {
        setRoute(if (on) AudioRoute.SPEAKER else AudioRoute.PHONE)
    }

    fun isRegistered(): Boolean = lastRegState == RegistrationState.Ok

    fun isInCall(): Boolean = lastCallActive

    /** SDK call.state of the current/most-recent call. */
    fun currentCallState(): Call.State? = lastCallState

    /** Whether the current/most-recent call is an inbound call. */
    fun isIncomingCall(): Boolean = lastCallIncoming

    /**
     * Maps known states to UI text; unknown states show their enum name.
     */
    fun statusText(): String = when (lastRegState) {
        RegistrationState.Ok -> "Registered"
        RegistrationState.Progress -> "Registering…"
        RegistrationState.Failed -> "Registration failed"
        RegistrationState.Cleared -> "Logged out"
        RegistrationState.None -> "Not registered"
        null -> "Idle"
        else -> lastRegState?.name ?: "Idle"
    }

    private fun log(msg: String) {
        Log.i("InterconnectSoftphone", "[SIP] $msg")
        // Every log line also reaches the listener on the main thread; logRaw skips this for
        // per-second ticks.
        toMain { listener?.onLog(msg) }
    }

    // Logcat only, no listener fan-out — for chatty ticks (the media sampler).
    private fun logRaw(msg: String) { Log.i("InterconnectSoftphone", "[SIP] $msg") }
}
