/*
 * Configures a Linphone Core once, then runs each call through a starting quality profile, a
 * statistics sample taken about once a second, tier tracking, video decisions and a diagnostics
 * snapshot. configure must run first: it sets echo cancellation, codecs, adaptive controls and
 * route tuning, then starts the network monitor. For each call, beforeCall resets the per-call
 * state and onCallLive starts a 4 s hold. sample is then called repeatedly and may return a video
 * action, and onCallEnded clears the state. Route and network changes update the same tracker,
 * tuning and snapshot, with network callbacks run through the post function.
 */
package com.obrilix.softphone.media

import android.app.ActivityManager
import android.content.Context
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.os.SystemClock
import android.util.Log

import com.obrilix.softphone.PreferencesStore

import kotlin.math.abs

import org.linphone.core.Call
import org.linphone.core.Core
import org.linphone.core.Factory
import org.linphone.core.MediaDirection

/**
 * Orchestrator: configures the Linphone engine once, applies a quality profile per call, samples
 * call statistics, feeds the tier tracker, drives video governance, and exposes a diagnostics snapshot.
 *
 * Network callbacks only signal via [post], which marshals the handling onto the caller's thread.
 */
class MediaEngine(
    private val context: Context,
    private val prefs: PreferencesStore,
    private val post: (() -> Unit) -> Unit,
) {
    /**
     * Receives the readable notices built throughout the class: defaults, codecs, routes, network,
     * tier and video changes.
     */
    val events = MediaEvents()
    /**
     * Replaced with a fresh copy() on every update instead of being mutated, so each volatile
     * write publishes a complete value.
     */
    @Volatile var snapshot = MediaSnapshot()
        private set
    /**
     * Set in configure from core.hasBuiltinEchoCanceller(). Both tuning() and the echo filter
     * choice depend on it.
     */
    @Volatile var aecPath: AecPath = AecPath.HARDWARE
        private set
    /** The current tier, null outside a call. */
    @Volatile var tier: Tier? = null
        private set
    /** Set while our video is paused because of the network. */
    @Volatile var videoPausedByNetwork = false
        private set

    /**
     * The monitor reports the previous and the new info. Wrapping onNetwork in post makes it run
     * wherever post schedules it, not inside the monitor's callback.
     */
    val network = NetworkMonitor(context) { old, now -> post { onNetwork(old, now) } }

    // Per-call state.
    private var tracker: TierTracker? = null
    /**
     * Null outside a call. It is built in beforeCall from the device class and consulted in sample
     * only once statistics are ready.
     */
    private var governor: VideoGovernor? = null
    /**
     * Elapsed-realtime ms when the call went live. 0 means not yet live, which both onCallLive and
     * the ready check in sample rely on.
     */
    private var liveSince = 0L
    /**
     * Consecutive samples with audio download at or below 0.5 kbps. Any sample above that resets
     * it to 0.
     */
    private var silentSec = 0
    /**
     * Latches true once any RTCP download bandwidth is seen. Until then remote loss and RTT are
     * NaN. It is cleared only in beforeCall.
     */
    private var remoteRtcp = false
    /**
     * Last non-empty sent video string such as "640x480@15", used to detect resolution changes.
     */
    private var lastSent = ""
    /**
     * Positive video upload readings, averaged and cleared every 10 entries.
     */
    private val vUpWin = mutableListOf<Float>()
    /**
     * Previous window average. -1 means none yet, so the first window never produces a notice.
     */
    private var vUpLastAvg = -1f
    private var routeKind = RouteKind.EARPIECE
    private var routeLabel = "Phone"

    // Device class, resolved once.
    private val ramMb: Long by lazy {
        // Stays 0 if the lookup throws, and the classifier then receives 0 MiB.
        val mi = ActivityManager.MemoryInfo()
        var mb = 0L
        try {
            (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(mi)
            // Bytes to MiB, e.g. 4294967296 / 1048576 = 4096.
            mb = mi.totalMem / (1024 * 1024)
        } catch (_: Exception) {
        }
        mb
    }
    /**
     * True if any regular codec is an H.264 encoder judged to be hardware. From Android Q it uses
     * isHardwareAccelerated; before Q, any encoder whose name lacks the two software prefixes
     * counts.
     */
    private val hwH264: Boolean by lazy {
        try {
            val list = MediaCodecList(MediaCodecList.REGULAR_CODECS)
            list.codecInfos.any { c ->
                c.isEncoder &&
                    c.supportedTypes.any { it.equals(MediaFormat.MIMETYPE_VIDEO_AVC, ignoreCase = true) } &&
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) c.isHardwareAccelerated
                    else !c.name.startsWith("OMX.google.") && !c.name.startsWith("c2.android.")
            }
        } catch (_: Exception) {
            // Any failure while listing codecs counts as no hardware encoder.
            false
        }
    }
    val device: DeviceClass by lazy {
        // Computed once, on first read, from cores, RAM and hwH264. It feeds the video spec choice
        // and VideoGovernor.
        DevicePolicy.classify(Runtime.getRuntime().availableProcessors(), ramMb, hwH264)
    }
    /**
     * RAM is shown as ramMb / 1024.0, e.g. 8192 MiB gives "8.0 GB". Reading this label forces
     * device, ramMb and hwH264 to resolve.
     */
    private val deviceLabel: String by lazy {
        "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}, " +
            "${Runtime.getRuntime().availableProcessors()} cores, " +
            "%.1f GB, H.264 encoder %s -> class %s".format(ramMb / 1024.0, if (hwH264) "hardware" else "software", device)
    }

    // ---- one-time engine configuration --------------------------------------------------------

    private fun aecChoice(): AecChoice = try {
        // A missing preference falls back to AUTO. A stored name that no longer matches makes
        // valueOf throw, which also maps to AUTO.
        AecChoice.valueOf(prefs.aecChoice ?: "AUTO")
    } catch (_: Exception) {
        AecChoice.AUTO
    }

    fun configure(core: Core, serverHost: String?) {
        val cfg = core.config
        // Record what Linphone ships by default, before this engine overrides it.
        events.add(
            "Linphone defaults: echo canceller ${if (core.isEchoCancellationEnabled) "on" else "off"} " +
                "(${core.echoCancellerFilterName ?: "default"}), built-in AEC ${core.hasBuiltinEchoCanceller()}, " +
                "AGC ${core.isAgcEnabled}, echo limiter ${core.isEchoLimiterEnabled}, " +
                "mic ${core.micGainDb} dB, playback ${core.playbackGainDb} dB, " +
                "rate control ${core.isAdaptiveRateControlEnabled}/${core.adaptiveRateAlgorithm}, " +
                "jitter ${core.isAudioAdaptiveJittcompEnabled}/${core.audioJittcomp} ms, " +
                "repair ${cfg.getInt("sip", "repair_broken_calls", -1)}",
        )

        // The hardware path is taken whenever the platform reports a built-in canceller. Echo
        // cancellation is enabled either way, and the filter name changes only if AudioPolicy
        // returns one.
        aecPath = if (core.hasBuiltinEchoCanceller()) AecPath.HARDWARE else AecPath.SOFTWARE
        core.isEchoCancellationEnabled = true
        AudioPolicy.ecFilter(aecPath, aecChoice())?.let {
            core.echoCancellerFilterName = it
        }
        // Echo limiter starts off; the per-route tuning decides it afterwards.
        core.isEchoLimiterEnabled = false

        // Noise gate and generic comfort noise off.
        cfg.setInt("sound", "noisegate", 0)
        core.isGenericComfortNoiseEnabled = false
        core.isAdaptiveRateControlEnabled = true
        core.isAudioAdaptiveJittcompEnabled = true
        core.isVideoAdaptiveJittcompEnabled = true
        core.isKeepAliveEnabled = true
        // Written after the defaults notice read it, so that notice shows the prior value, or -1
        // if it was unset.
        cfg.setInt("sip", "repair_broken_calls", 1)

        // Codecs and tuning are applied before the snapshot refresh, so the snapshot and the
        // following notice show the final settings rather than the defaults.
        applyCodecs(core, serverHost)
        applyTuning(core)
        network.start()
        refreshConfigSnapshot(core)
        events.add("Media configured: ${snapshot.aec}; codecs ${snapshot.codecs}; $deviceLabel")
    }

    /** Enable only the chosen chain (server-aware Opus policy) and set its ranking. */
    fun applyCodecs(core: Core, serverHost: String?) {
        // When the server policy refuses Opus, it is left out of the enable list. Every other
        // payload type is enabled only if its mime type appears in audioOrder, ignoring case.
        val opusOk = CodecPolicy.opusAllowed(serverHost)
        val audio = core.audioPayloadTypes.toList()
        val order = CodecPolicy.audioOrder.filter { !(it == "opus" && !opusOk) }
        for (pt in audio) pt.enable(order.any { pt.mimeType.equals(it, true) })
        // Opus fmtp and bitrate are set even when opusOk is false, because this lookup ignores the
        // enabled flag.
        audio.firstOrNull { it.mimeType.equals("opus", true) }?.also { opus ->
            opus.recvFmtp = CodecPolicy.opusRecvFmtp(32)
            opus.normalBitrate = Profiles.forTier(Tier.EXCELLENT).opusKbps
        }
        // setAudioPayloadTypes ranks by array order.
        val ordered = CodecPolicy.audioOrder.mapNotNull { m ->
            audio.firstOrNull { it.mimeType.equals(m, true) }
        }
        try {
            // Types named in audioOrder come first in that order, then the rest in core order. The
            // identity check keeps any type from appearing twice. E.g. order [opus, PCMU] with
            // core [PCMA, PCMU, opus] gives [opus, PCMU, PCMA]. Exceptions from the setter are
            // swallowed.
            core.audioPayloadTypes = (ordered + audio.filter { pt -> ordered.none { it === pt } }).toTypedArray()
        } catch (_: Exception) {
        }
        refreshConfigSnapshot(core)
    }

    /**
     * The preference is saved even with a null core, so aecChoice() returns it in the next
     * configure. With a core, the filter changes only if AudioPolicy returns a name.
     */
    fun setAecChoice(core: Core?, choice: AecChoice) {
        prefs.aecChoice = choice.name
        core ?: return
        AudioPolicy.ecFilter(aecPath, choice)?.let { core.echoCancellerFilterName = it }
        events.add("Echo canceller set to ${choice.label} (applies from the next call)")
        refreshConfigSnapshot(core)
    }

    private fun refreshConfigSnapshot(core: Core) {
        // Lists only enabled types, so the result reads like "opus PCMU | VP8".
        val audio = core.audioPayloadTypes.filter { it.enabled() }.joinToString(" ") { it.mimeType }
        val video = core.videoPayloadTypes.filter { it.enabled() }.joinToString(" ") { it.mimeType }
        // copy() keeps the per-call fields written by sample and onRoute.
        snapshot = snapshot.copy(
            codecs = "$audio | $video",
            aec = if (aecPath == AecPath.HARDWARE) "Hardware (platform voice path)" else "Software ${core.echoCancellerFilterName ?: ""}",
            agc = core.isAgcEnabled,
            playbackGainDb = core.playbackGainDb,
            device = deviceLabel,
            rateControl = "${if (core.isAdaptiveRateControlEnabled) "on" else "off"} (${core.adaptiveRateAlgorithm})",
            jitterControl = "${if (core.isAudioAdaptiveJittcompEnabled) "adaptive" else "fixed"}, start ${core.audioJittcomp} ms",
            network = network.current?.label ?: "No network",
        )
    }

    // ---- audio routing ------------------------------------------------------------------------

    /** Apply per-route tuning and announce route transitions with the gain in effect. */
    fun onRoute(core: Core, kind: RouteKind, label: String, inCall: Boolean) {
        // Only the kind is compared. A label-only change, such as another Bluetooth device,
        // updates the label and tuning but logs nothing. Tuning is reapplied on every call.
        val changed = kind != routeKind
        routeKind = kind
        routeLabel = label
        applyTuning(core)
        if (changed && inCall) {
            // The gain shown comes from tuning(), the values just applied, truncated by toInt
            // (e.g. -3.5 gives -3). The AGC tag is read back from the core.
            val gain = tuning()
            val gainTag = " (playback ${gain.playbackGainDb.toInt()} dB, " +
                "AGC ${if (core.isAgcEnabled) "Linphone" else "platform"})"
            events.add(
                when (kind) {
                    RouteKind.SPEAKER -> "Speakerphone on$gainTag"
                    RouteKind.EARPIECE -> "Audio route: phone earpiece$gainTag"
                    RouteKind.BLUETOOTH -> "Audio route: Bluetooth ($label)$gainTag"
                    RouteKind.WIRED -> "Audio route: wired headset$gainTag"
                },
            )
        }
        snapshot = snapshot.copy(
            route = label,
            agc = core.isAgcEnabled,
            playbackGainDb = core.playbackGainDb,
        )
    }

    fun tuning(): AudioTuning = AudioPolicy.tuning(routeKind, aecPath)

    /**
     * If one setter throws, the rest are skipped but earlier ones stay applied. E.g. if micGainDb
     * throws, playback gain is set while AGC and the limiter keep their old values.
     */
    private fun applyTuning(core: Core) {
        val t = tuning()
        try {
            core.playbackGainDb = t.playbackGainDb
            core.micGainDb = t.micGainDb
            core.isAgcEnabled = t.agc
            core.isEchoLimiterEnabled = t.echoLimiter
        } catch (e: Exception) {
            Log.i("InterconnectSoftphone", "[MEDIA] tuning failed: ${e.message}")
        }
    }

    // ---- call lifecycle -----------------------------------------------------------------------

    fun beforeCall(core: Core) {
        // With no known network, the OTHER class picks the starting tier.
        val cls = network.current?.cls ?: NetClass.OTHER
        val startTier = Profiles.startTier(cls)
        val profile = Profiles.forTier(startTier)

        // Cap Opus to the starting profile's bitrate.
        core.audioPayloadTypes.firstOrNull { it.mimeType.equals("opus", true) }
            ?.let { it.normalBitrate = profile.opusKbps }

        // Falls back to QVGA when Profiles has no video spec for this tier and device.
        val video = Profiles.videoFor(startTier, device) ?: VideoSpec.QVGA
        try {
            core.preferredVideoDefinition =
                Factory.instance().createVideoDefinitionFromName(video.name)
            core.preferredFramerate = video.fps
        } catch (_: Exception) {
        }
        // Kept outside the try, so the upload cap applies even if the video definition lookup
        // failed.
        core.uploadBandwidth = profile.uploadCapKbps

        tracker = TierTracker(startTier)
        governor = VideoGovernor(device)
        // Published at once, so readers see the starting tier before any statistics arrive.
        tier = startTier
        videoPausedByNetwork = false
        // Zeroed so the next onCallLive starts the hold.
        liveSince = 0
        silentSec = 0
        remoteRtcp = false
        lastSent = ""
        vUpWin.clear()
        vUpLastAvg = -1f
        events.add(
            "Call starts on ${cls.label}: profile ${startTier.label} " +
                "(Opus up to ${profile.opusKbps} kbps, video $video" +
                (if (profile.uploadCapKbps > 0) ", upload cap ${profile.uploadCapKbps} kbps" else "") + ")",
        )
    }

    /** Call entered StreamsRunning: start sampling and hold the tier until statistics settle. */
    fun onCallLive() {
        // Only the first call after beforeCall or onCallEnded sets the time. Later calls in the
        // same call do not restart the hold.
        if (liveSince == 0L) {
            liveSince = SystemClock.elapsedRealtime()
            // 4000 ms matches the ready check in sample, so the tracker is neither fed nor allowed
            // to change during that window.
            tracker?.freezeFor(liveSince, 4000L)
        }
    }

    fun onCallEnded() {
        // Logs only when a call was being tracked, so a second end callback adds no duplicate
        // notice.
        if (tracker != null) {
            events.add("Call ended (last tier ${tier?.label ?: "-"})")
        }
        tracker = null
        governor = null
        tier = null
        videoPausedByNetwork = false
        liveSince = 0
        // The last loss, jitter and bandwidth figures stay in the snapshot. Only codec, video
        // state and tier are cleared.
        snapshot = snapshot.copy(inCall = false, audioCodec = "", videoCodec = "", videoState = "", tier = null)
    }

    fun onUserCamera(on: Boolean) {
        // The governor hears the user's choice first. If the network had paused video, the flag is
        // cleared and the governor reset.
        governor?.userCamera(on)
        if (videoPausedByNetwork) {
            videoPausedByNetwork = false // the user's decision supersedes the auto-pause
            governor?.reset()
        }
        events.add(if (on) "Camera turned on by the user" else "Camera turned off by the user")
    }

    fun videoPaused() {
        // Only sets the flag and logs. It does not touch the core.
        videoPausedByNetwork = true
        events.add("Video paused: connection critical, audio continues")
    }

    fun videoResumed(spec: VideoSpec) {
        videoPausedByNetwork = false
        events.add("Network recovered: video restored at $spec")
    }

    // ---- network ------------------------------------------------------------------------------

    private fun onNetwork(old: NetworkMonitor.Info?, now: NetworkMonitor.Info?) {
        val t = SystemClock.elapsedRealtime()
        events.add(
            when {
                // Branch order matters. A null old with a non-null new means a network appeared, a
                // null new means loss (with both null giving "?"), and otherwise the class is
                // compared.
                old == null && now != null -> "Network available: ${now.label}"
                now == null -> "Network lost (${old?.label ?: "?"})"
                old != null && old.cls != now.cls -> "Network changed: ${old.label} -> ${now.label}"
                else -> "Network changed: ${now.label}"
            },
        )
        // A bearer change invalidates the tracker's baseline: hold the tier briefly.
        tracker?.freezeFor(t, 10000L)
        // The freeze is stamped with this callback's time. Outside a call tracker is null and only
        // the snapshot changes.
        snapshot = snapshot.copy(network = now?.label ?: "No network")
    }

    // ---- the 1 Hz sample ----------------------------------------------------------------------

    /** Returns a video action to execute on the core thread, or null. */
    fun sample(core: Core, call: Call, userCameraOn: Boolean): VideoAction? {
        val t = SystemClock.elapsedRealtime()
        // Without audio stats the sample does nothing, and the snapshot is left as it was.
        val audio = call.audioStats ?: return null
        val p = call.currentParams
        val videoEnabled = p.isVideoEnabled
        val videoStats = if (videoEnabled) call.videoStats else null

        if (audio.rtcpDownloadBandwidth > 0f) remoteRtcp = true
        // Three quiet samples in a row make silentSec 3, and the NetSample below then reports
        // audio as not flowing.
        silentSec = if (audio.downloadBandwidth > 0.5f) 0 else silentSec + 1

        // Remote loss and RTT stay NaN until the far end's RTCP reports arrive.
        val localLoss = audio.localLossRate.coerceIn(0f, 100f)
        val remoteLoss = if (remoteRtcp) audio.receiverLossRate.coerceIn(0f, 100f) else Float.NaN
        // Seconds to ms, e.g. 0.012 gives 12. Zero or negative becomes NaN.
        val jitter = (audio.senderInterarrivalJitter * 1000f).takeIf { it > 0f } ?: Float.NaN
        val rtt = if (remoteRtcp && audio.roundTripDelay > 0f) audio.roundTripDelay * 1000f else Float.NaN
        val raw = NetSample(localLoss, remoteLoss, jitter, rtt, silentSec < 3)
        // A sample arriving with no tracker creates one at GOOD and keeps it.
        val tr = tracker ?: TierTracker(Tier.GOOD).also { tracker = it }
        val prev = tr.tier
        // Statistics only count once the 4 s hold after going live has elapsed.
        val ready = liveSince > 0 && t - liveSince >= 4000L
        // The tracker is updated only when ready. A non-null result is handled as a tier change.
        val newTier = if (ready) tr.update(raw, t) else null
        tier = tr.tier

        if (newTier != null) {
            val s = tr.smoothed
            val detail = buildString {
                // The loss shown is the larger of down and up, with NaN up counted as 0. E.g. down
                // 2.0 and up NaN gives "loss 2.0 %".
                append("loss %.1f %%".format(maxOf(s.lossDownPct, s.lossUpPct.let { if (it.isNaN()) 0f else it })))
                if (!s.jitterMs.isNaN()) append(", jitter ${s.jitterMs.toInt()} ms")
                if (!s.rttMs.isNaN()) append(", RTT ${s.rttMs.toInt()} ms")
                if (!s.rtpFlowing) append(", no audio arriving")
            }
            events.add(
                if (newTier.isWorseThan(prev)) "Network degraded: ${prev.label} -> ${newTier.label} ($detail)"
                else "Network improved: ${prev.label} -> ${newTier.label} ($detail)",
            )
        }

        // Change notices for the sent video resolution and the video encoder bitrate.
        val sent = p.sentVideoDefinition
        // Empty when video is off or the width is not positive.
        val sentRes = if (videoEnabled && sent != null && sent.width > 0) "${sent.width}x${sent.height}@${p.sentFramerate.toInt()}" else ""
        val sentShape = sentRes.substringBefore('@')
        // Only the shape is compared, so a framerate change alone is silent, and the first
        // resolution seen never logs because lastSent is empty.
        if (lastSent.isNotEmpty() && sentShape.isNotEmpty() && sentShape != lastSent.substringBefore('@')) {
            // Direction is decided by area. 640x480 (307200) to 320x240 (76800) reads as
            // "reduced", and an equal-area swap such as 480x640 reads as "increased".
            fun area(s: String) = s.split('x').let { (it.getOrNull(0)?.toIntOrNull() ?: 0) * (it.getOrNull(1)?.toIntOrNull() ?: 0) }
            events.add(
                "Video resolution ${if (area(sentShape) < area(lastSent.substringBefore('@'))) "reduced" else "increased"}: ${lastSent.substringBefore('@')} -> $sentShape",
            )
        }
        // Kept while video is briefly absent, so a return at a different size is still reported.
        if (sentRes.isNotEmpty()) lastSent = sentRes

        videoStats?.let {
            if (it.uploadBandwidth > 0f) {
                vUpWin += it.uploadBandwidth
                if (vUpWin.size >= 10) {
                    val m = vUpWin.average().toFloat()
                    vUpWin.clear()
                    // Threshold is max(50, 30% of the previous average). A previous average of 400
                    // gives 120, so a move to 250 logs "reduced: 400 -> 250".
                    if (vUpLastAvg > 0f && abs(m - vUpLastAvg) >= maxOf(50f, vUpLastAvg * 0.3f)) {
                        events.add("Video encoder bitrate ${if (m < vUpLastAvg) "reduced" else "raised"}: ${vUpLastAvg.toInt()} -> ${m.toInt()} kbps")
                    }
                    vUpLastAvg = m
                }
            }
        }

        // The governor is asked only once statistics are ready. Video counts as wanted only if it
        // is negotiated and the user's camera is on.
        val action = if (ready) governor?.update(tr.tier, videoEnabled && userCameraOn, t) else null

        // Diagnostics snapshot.
        val recvDef = p.receivedVideoDefinition
        // Rebuilt on every sample, including during the 4 s hold.
        snapshot = snapshot.copy(
            inCall = true,
            audioCodec = p.usedAudioPayloadType?.let { "${it.mimeType}/${it.clockRate}" } ?: "",
            videoCodec = if (videoEnabled) (p.usedVideoPayloadType?.mimeType ?: "") else "",
            videoSent = sentRes,
            videoRecv = if (videoEnabled && recvDef != null && recvDef.width > 0) "${recvDef.width}x${recvDef.height}@${p.receivedFramerate.toInt()}" else "",
            videoUpKbps = videoStats?.uploadBandwidth ?: 0f,
            videoDownKbps = videoStats?.downloadBandwidth ?: 0f,
            videoState = when {
                !videoEnabled -> "Audio only"
                videoPausedByNetwork -> "Our video paused (network)"
                // Checked in order after audio-only and the network pause. Any direction other
                // than RecvOnly counts as sending.
                userCameraOn && p.videoDirection != MediaDirection.RecvOnly -> "Sending and receiving"
                else -> "Camera off (receiving)"
            },
            lossDownPct = localLoss,
            lossUpPct = remoteLoss,
            jitterMs = jitter,
            rttMs = rtt,
            jitterBufferMs = audio.jitterBufferSizeMs,
            audioUpKbps = audio.uploadBandwidth,
            audioDownKbps = audio.downloadBandwidth,
            input = core.inputAudioDevice?.let { "${it.type.name} · ${it.deviceName}" } ?: "",
            output = core.outputAudioDevice?.let { "${it.type.name} · ${it.deviceName}" } ?: "",
            route = routeLabel,
            agc = core.isAgcEnabled,
            playbackGainDb = core.playbackGainDb,
            network = network.current?.label ?: "No network",
            tier = tr.tier,
            quality = try {
                // A throwing quality query is shown as -1.
                call.currentQuality
            } catch (_: Exception) {
                -1f
            },
            encryption = p.mediaEncryption?.name ?: "",
        )
        // The caller runs the returned action on the core thread. It is null before the hold ends
        // or when the governor has nothing to do.
        return action
    }
}
