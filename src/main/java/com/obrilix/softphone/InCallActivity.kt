package com.obrilix.softphone

import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Rect
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.SystemClock
import android.util.Rational
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.obrilix.softphone.media.AecChoice
import com.obrilix.softphone.media.MediaSnapshot
import com.obrilix.softphone.ui.AudioRoute
import com.obrilix.softphone.ui.CallPhase
import com.obrilix.softphone.ui.CallUiState
import com.obrilix.softphone.ui.DiagSource
import com.obrilix.softphone.ui.GroupCall
import com.obrilix.softphone.ui.GroupParticipant
import com.obrilix.softphone.ui.theme.UcDialerTheme
import com.obrilix.softphone.ui.toPhase

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

import org.linphone.core.Call
import org.linphone.core.RegistrationState

/** In-call screen: hosts the call UI and follows the SIP call, picture-in-picture
 *  and the group-call state of the bound [PhoneService]. Members read by the UI
 *  code are `internal`. */
class InCallActivity : ComponentActivity() {

    internal var service: PhoneService? = null; private var bound = false
    internal var videoStageOn = false
    private var vp8Asked = false
    internal val pip = mutableStateOf(false)
    internal val uiState = mutableStateOf(CallUiState())
    private val prefs by lazy { PreferencesStore(this) }
    private val dirClient = DirectoryClient()

    private val callback = object : PhoneService.Callback {
        override fun onRegistrationStateChanged(state: RegistrationState, message: String) {}
        override fun onCallStateChanged(call: Call?, state: Call.State, message: String) {
            runOnUiThread { refreshFromCall(call, state, message) }
        }
        override fun onLog(line: String) {}
        override fun onAudioRouteChanged() { runOnUiThread { refreshRoute() } }
        override fun onConsultChanged() {
            runOnUiThread {
                service?.let { s ->
                    uiState.value = uiState.value.copy(
                        held = s.sip.consultPhase() != null && s.sip.consultActive(),
                        consultPhase = s.sip.consultPhase(),
                        consultParty = s.sip.consultParty().orEmpty(),
                        consultActive = s.sip.consultActive()
                    )
                }
            }
        }
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val svc = (binder as PhoneService.LocalBinder).service()
            service = svc; bound = true
            svc.addCallback(callback)
            // The intent extra can be missing when the activity is reopened, so the service's own
            // view of the call also counts.
            val incoming = intent.getBooleanExtra(EXTRA_INCOMING, false) || svc.sip.isIncomingCall()
            val party = intent.getStringExtra(EXTRA_FROM) ?: intent.getStringExtra(EXTRA_TO)
                ?: svc.sip.currentCallParty().orEmpty()
            val phase = svc.sip.currentCallState()?.toPhase(incoming) ?: (if (incoming) CallPhase.Incoming else CallPhase.Outgoing)
            // Only show a live call; if there is none, close instead of opening an
            // empty call screen.
            if (!svc.hasActiveCall() || phase == CallPhase.Ended) { finish(); return }
            uiState.value = uiState.value.copy(
                phase = phase, party = party, partyNumber = svc.sip.currentCallPartyNumber().orEmpty(), incoming = incoming,
                muted = svc.sip.isMuted(),
                video = svc.sip.localVideoEnabled(),
                cameraOn = svc.sip.cameraOn(),
                remoteVideo = svc.sip.remoteHasVideo(),
                remoteOffersVideo = svc.sip.incomingOffersVideo()
            )
            refreshRoute()
            // The incoming screen shows the name too: look it up while the number is the party.
            if (party.isNotBlank() && party == uiState.value.partyNumber) resolvePartyName(party)
            // The auto-answer runs after uiState is filled in, and it answers with video only if
            // the offer had video.
            if (intent.getBooleanExtra(EXTRA_ANSWER, false)) svc.sip.acceptIncoming(svc.sip.incomingOffersVideo())
        }
        override fun onServiceDisconnected(name: ComponentName?) { service = null; bound = false }
    }

    internal val diagSource by lazy {
        DiagSource(
            { service?.sip?.mediaSnapshot() ?: MediaSnapshot() },
            { service?.sip?.mediaEvents() ?: emptyList() },
            { service?.sip?.aecChoice() ?: AecChoice.AUTO },
            { c -> service?.sip?.setAecChoice(c) }
        )
    }

    internal val control by lazy { CallControlClient(this) }

    // ── group / multi-party calls ────────────────────────────────────────────
    /** Whether the control API supports group calls; null until known. */
    private var groupApi: Boolean? = null
    // Wakes the group poll early after a local change.
    internal val groupKick = Channel<Unit>(Channel.CONFLATED)
    // Participants whose failure was already reported, so each is toasted once.
    private val failuresShown = HashSet<String>()

    internal val groupActions by lazy {
        GroupActions(
            "https://${prefs.apiHost()}",
            prefs.sipUser ?: "",
            { number, label -> addPerson(number, label) },
            { p -> removePerson(p) },
            { endForEveryone() }
        )
    }

    // ── lifecycle / PiP ─────────────────────────────────────────────────────
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        paintSystemBars()
        // Lets an incoming call show over the lock screen and wake the display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) { setShowWhenLocked(true); setTurnScreenOn(true) }
        onBackPressedDispatcher.addCallback(this, backToPip)
        // PiP window buttons arrive as broadcasts.
        ContextCompat.registerReceiver(this, pipReceiver, IntentFilter(pipActionName()), ContextCompat.RECEIVER_NOT_EXPORTED)
        setContent { UcDialerTheme { InCallContent(this)() } }
        bindService(Intent(this, PhoneService::class.java), connection, BIND_AUTO_CREATE)
        // Follow uplink quality for the in-call bars. Bound to the STARTED lifecycle
        // so it pauses in the background and never outlives the Activity.
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED) { followQuality() } }
        // Follow the meeting peers for the group screen.
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED) { followGroup() } }
    }

    /**
     * Track network quality into [uiState] once a second — only while started
     * and only written on change, so the in-call UI stays calm.
     */
    internal suspend fun followQuality() {
        while (true) {
            service?.sip?.let { s ->
                val tier = s.qualityTier()
                val paused = s.videoPausedByNetwork()
                val cur = uiState.value
                // Write only on change, so an unchanged tier does not recompose the call screen
                // every second.
                if (cur.tier != tier || cur.videoNetPaused != paused) {
                    uiState.value = cur.copy(tier = tier, videoNetPaused = paused)
                }
            }
            delay(1000)
        }
    }

    /** Poll the group-call state of the current call while it is live; faster while someone is ringing. */
    internal suspend fun followGroup() {
        while (true) {
            val state = uiState.value
            val callId = service?.sip?.currentCallSipId()
            // Poll only a connected call with a SIP id. Once groupApi is false, later loops skip
            // the request and only sleep.
            if ((state.phase == CallPhase.Active || state.phase == CallPhase.Held) && callId != null && groupApi != false) {
                if (!CallControlClient.knownUnsupported(control.host)) {
                    // Failed leaves groupApi as it is, so the request is tried again on the next
                    // loop. Unsupported is cached per host, so later activities skip the call.
                    when (val r = withContext(Dispatchers.IO) { control.conference(callId) }) {
                        is CallControlClient.Result.Ok -> {
                            groupApi = true
                            showGroup(r.value.group, r.value.videoSupported)
                        }
                        is CallControlClient.Result.Unsupported -> {
                            groupApi = false
                            CallControlClient.markUnsupported(control.host)
                            uiState.value = uiState.value.copy(group = null, addSupported = false)
                        }
                        is CallControlClient.Result.Failed -> {}
                    }
                } else {
                    groupApi = false
                }
            }
            // This uses the phase read at the top of the loop, so an Ended call gets at most one
            // more poll before the loop returns.
            if (state.phase == CallPhase.Ended) return
            val group = uiState.value.group
            // A ringing or not-yet-active group polls every 2 s, a settled group every 3 s, and no
            // group every 6 s.
            val wait = when {
                group != null && (group.ringing > 0 || !group.active) -> 2000L
                group != null -> 3000L
                else -> 6000L
            }
            // A timeout returns null and the loop polls again. A kick wakes it early. The channel
            // is CONFLATED, so several kicks in a row give one extra poll.
            withTimeoutOrNull(wait) { groupKick.receive() }
        }
    }

    private fun showGroup(g: GroupCall?, videoSupported: Boolean? = null) {
        var call: GroupCall? = null
        if (g != null && !g.ended) {
            // When a group is inactive with nobody ringing, it is dropped from the UI.
            // failuresShown.add returns false for ids already seen, so each failure is toasted
            // once.
            if (!g.active && g.ringing == 0) {
                // Nobody joined: report each failed participant once.
                g.participants.filter { it.state == "failed" && failuresShown.add(it.id) }.forEach { p ->
                    toast("${p.label}: ${p.reason.ifBlank { "did not join" }}")
                }
            } else {
                call = g
            }
        }
        uiState.value = uiState.value.copy(
            group = call,
            addSupported = true,
            groupVideoSupported = videoSupported ?: uiState.value.groupVideoSupported
        )
        // This asks once per activity, and only while local video is on.
        if (call != null && call.video && call.videoCodec.equals("VP8", ignoreCase = true) &&
            uiState.value.video && !vp8Asked
        ) {
            vp8Asked = true
            service?.sip?.useVp8ForGroupVideo()
        }
    }

    private fun addPerson(number: String, label: String) {
        val callId = service?.sip?.currentCallSipId()
        if (callId == null) { toast("The call is not connected yet"); return }
        toast("Calling $label\u2026")
        lifecycleScope.launch {
            val withVideo = uiState.value.video || uiState.value.remoteVideo
            when (val r = withContext(Dispatchers.IO) { control.add(callId, number, withVideo) }) {
                is CallControlClient.Result.Ok -> {
                    showGroup(r.value)
                    // Wake followGroup now instead of waiting up to 6 s for the next poll.
                    groupKick.trySend(Unit)
                }
                is CallControlClient.Result.Unsupported -> {
                    uiState.value = uiState.value.copy(addSupported = false)
                    toast("This server cannot add people to a call")
                }
                is CallControlClient.Result.Failed -> toast(r.message)
            }
        }
    }

    private fun removePerson(p: GroupParticipant) {
        val callId = service?.sip?.currentCallSipId() ?: return
        lifecycleScope.launch {
            when (val r = withContext(Dispatchers.IO) { control.remove(callId, p.id) }) {
                is CallControlClient.Result.Ok -> {
                    r.value?.let { showGroup(it) }
                    groupKick.trySend(Unit)
                }
                is CallControlClient.Result.Unsupported -> toast("This server cannot change the call")
                is CallControlClient.Result.Failed -> toast(r.message)
            }
        }
    }

    private fun endForEveryone() {
        val callId = service?.sip?.currentCallSipId()
        lifecycleScope.launch {
            // The endForEveryone result is ignored. The local hang-up and finish always happen,
            // even when there is no SIP id.
            if (callId != null) withContext(Dispatchers.IO) { control.endForEveryone(callId) }
            service?.sip?.hangup()
            finish()
        }
    }

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    private fun refreshRoute() {
        val svc = service ?: return
        val route = svc.sip.audioRoute()
        uiState.value = uiState.value.copy(
            speakerOn = route == AudioRoute.SPEAKER,
            route = route,
            btName = svc.sip.bluetoothName().orEmpty()
        )
    }

    private fun refreshFromCall(call: Call?, state: Call.State, message: String) {
        val svc = service ?: return
        val cur = uiState.value
        val mapped = state.toPhase(cur.incoming)
        // A late ringing state must not pull a connected call back.
        val phase = if ((cur.phase == CallPhase.Active || cur.phase == CallPhase.Held || cur.phase == CallPhase.Connecting) &&
            (mapped == CallPhase.Incoming || mapped == CallPhase.Outgoing)
        ) cur.phase else mapped
        uiState.value = cur.copy(
            phase = phase,
            party = svc.sip.currentCallParty() ?: cur.party,
            partyNumber = svc.sip.currentCallPartyNumber() ?: cur.partyNumber,
            video = svc.sip.localVideoEnabled(),
            remoteVideo = svc.sip.remoteHasVideo(),
            startedAtMs = if (phase == CallPhase.Active && cur.startedAtMs == 0L) System.currentTimeMillis() else cur.startedAtMs,
            endReason = if (phase == CallPhase.Ended) {
                if (state == Call.State.Error) message else "Call ended"
            } else cur.endReason
        )
        val number = uiState.value.partyNumber
        // Look up a name only while the number itself is shown as the party.
        if (number.isNotBlank() && uiState.value.party == number) resolvePartyName(number)
        if (phase != cur.phase) updatePipParams()
        if (phase == CallPhase.Ended) {
            // Wait 1.8 s so the end reason stays visible. The isFinishing check skips the finish
            // if hang-up or PiP close has already finished the activity.
            window.decorView.postDelayed({ if (!isFinishing) finish() }, 1800L)
        }
    }

    private val pipReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra reads as 0, which matches neither action and is ignored.
            when (intent.getIntExtra(EXTRA_PIP_ACTION, 0)) {
                PIP_MUTE -> {
                    // Toggle from the UI state, then rebuild the PiP params so the button's icon
                    // and title flip.
                    val now = !uiState.value.muted
                    service?.sip?.setMuted(now)
                    uiState.value = uiState.value.copy(muted = now)
                    updatePipParams()
                }
                PIP_HANGUP -> { service?.sip?.hangup(); finish() }
            }
        }
    }

    /**
     * Starts disabled. updatePipParams turns it on whenever canPip() holds.
     */
    private val backToPip = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            // Not in a call → leave normally; in a call with video → shrink to a
            // floating window instead of ending anything.
            if (!enterPip()) { isEnabled = false; onBackPressedDispatcher.onBackPressed() }
        }
    }

    private fun pipSupported() = packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)

    /** PiP is only sensible with video on screen and a live call on the stage. */
    private fun canPip(): Boolean {
        val c = uiState.value
        return pipSupported() && videoStageOn &&
            (c.phase == CallPhase.Active || c.phase == CallPhase.Held || c.phase == CallPhase.Connecting)
    }

    private fun pipActionName() = "$packageName.PIP_ACTION"

    private fun pipAction(code: Int, icon: Int, title: String): RemoteAction {
        // The request code is code + 100, so mute and hang-up get separate PendingIntents. The two
        // intents differ only in extras, so with one request code FLAG_UPDATE_CURRENT would merge
        // them into one.
        val pi = PendingIntent.getBroadcast(
            this, code + 100, Intent(pipActionName()).setPackage(packageName).putExtra(EXTRA_PIP_ACTION, code),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return RemoteAction(Icon.createWithResource(this, icon), title, title, pi)
    }

    private fun pipParams(): PictureInPictureParams {
        // Shape the window after the remote video, clamped to PiP's allowed
        // aspect range; portrait 9:16 until the video size is known.
        val (vw, vh) = service?.sip?.cachedVideoSize() ?: (9 to 16)
        // Clamp to PiP's allowed range of 2.39:1 either way. For 1920x800, 192000 > 191200, so it
        // becomes 239/100. The 9:16 default passes through unchanged because 1600 < 9 * 239.
        val ratio = when {
            vw * 100 > vh * 239 -> Rational(239, 100)
            vh * 100 > vw * 239 -> Rational(100, 239)
            else -> Rational(vw, vh)
        }
        val muted = uiState.value.muted
        val b = PictureInPictureParams.Builder().setAspectRatio(ratio)
        val src = Rect()
        // With no visible, non-empty window rect there is no hint, and the system animates without
        // one.
        b.setSourceRectHint(
            if (window.decorView.getGlobalVisibleRect(src) && !src.isEmpty) src else null
        )
        b.setActions(
            listOf(
                pipAction(
                    PIP_MUTE,
                    if (muted) R.drawable.ic_mic_off else R.drawable.ic_mic,
                    if (muted) "Unmute" else "Mute"
                ),
                pipAction(PIP_HANGUP, R.drawable.ic_call_end, "End call")
            )
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Auto-entry follows canPip(). updatePipParams re-applies it on every phase change, so
            // it turns off once the call ends.
            b.setAutoEnterEnabled(canPip())      // PiP as you leave, without a tap
            b.setSeamlessResizeEnabled(false)
        }
        return b.build()
    }

    internal fun updatePipParams() {
        backToPip.isEnabled = canPip()
        if (!pipSupported()) return
        // setPictureInPictureParams can throw in some activity states. Params are re-applied on
        // the next phase or size change.
        try { setPictureInPictureParams(pipParams()) } catch (e: Exception) { /* PiP not allowed in this state */ }
    }

    /**
     * While the video stage is on, re-set the PiP params whenever the remote
     * video size changes, so the window follows the video's shape.
     */
    private var shapeJob: Job? = null
    internal fun followVideoShape() {
        // At most one shape job runs. The loop exits on its own once videoStageOn is false,
        // checked every 2 s.
        if (shapeJob?.isActive == true) return
        shapeJob = lifecycleScope.launch {
            var last: Pair<Int, Int>? = null
            while (videoStageOn) {
                val s = service?.sip?.cachedVideoSize()
                // Re-apply only when the size actually changes. A null size, before video arrives,
                // is skipped.
                if (s != null && s != last) { last = s; updatePipParams() }
                delay(2000)
            }
        }
    }

    private fun enterPip(): Boolean {
        if (!canPip()) return false
        // Keep the camera going while the call moves to the small window.
        service?.sip?.keepCameraForBackground()
        return try { enterPictureInPictureMode(pipParams()) } catch (e: Exception) { false }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Home/gesture-up. API 31+ auto-entry covers this; this is the fallback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && !isInPictureInPictureMode) enterPip()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        pip.value = isInPictureInPictureMode
        // CallPip is shared state outside this activity, so it is updated on every PiP change.
        CallPip.active = isInPictureInPictureMode
        if (isInPictureInPictureMode) {
            service?.sip?.keepCameraForBackground()
        } else if (lifecycle.currentState == Lifecycle.State.CREATED) {
            // Window closed (user tapped the ✕) — the call itself is unaffected.
            CallPip.closedAt = SystemClock.elapsedRealtime()
            // Only a camera that is on during a video call is turned off. The UI state is updated
            // along with it.
            if (uiState.value.cameraOn && uiState.value.video) {
                // Nobody is looking at the call any more: stop the camera.
                service?.sip?.setCameraOn(false)
                uiState.value = uiState.value.copy(cameraOn = false)
            }
            finish()
        }
    }

    private fun resolvePartyName(num: String) {
        // Resolve a bare-number party to contact name in the background (best effort).
        val base = "https://${prefs.apiHost()}"
        lifecycleScope.launch(Dispatchers.IO) {
            val name = dirClient.resolve(base, num) ?: return@launch
            withContext(Dispatchers.Main) {
                // The lookup runs asynchronously; applyResolvedPartyName skips the result if the
                // party has changed in the meantime, so an old answer never overwrites a newer name.
                applyResolvedPartyName(num, name)
            }
        }
    }

    override fun onDestroy() {
        // Wrapped in try because unregistering a receiver that is not registered throws.
        try { unregisterReceiver(pipReceiver) } catch (e: Exception) { /* not registered */ }
        // If the PiP window is still up, mark it closed.
        if (pip.value) { CallPip.active = false
            CallPip.closedAt = SystemClock.elapsedRealtime() }
        // Remove the callback before unbinding, so the service stops calling into a destroyed
        // activity.
        if (bound) { service?.removeCallback(callback); unbindService(connection); bound = false }
        super.onDestroy()
    }

    companion object {
        const val EXTRA_INCOMING = "incoming"
        const val EXTRA_FROM = "from"
        const val EXTRA_TO = "to"
        const val EXTRA_ANSWER = "answer"
        private const val EXTRA_PIP_ACTION = "pip_action"
        private const val PIP_MUTE = 1
        private const val PIP_HANGUP = 2
    }
}

// Apply a resolved party-name update to the in-call UI state. The lookup can finish after
// the call has moved on; write it only if the number and the shown party are both still
// that number, so a stale resolution can't overwrite a different party.
internal fun InCallActivity.applyResolvedPartyName(num: String, name: String) {
    // If the party already shows anything other than the raw number, the name is dropped.
    if (uiState.value.partyNumber == num && uiState.value.party == num)
        // Only party changes; copy keeps every other field of the current state.
        uiState.value = uiState.value.copy(party = name)
}
