// Plain stand-in for the Linphone SDK class org.linphone.core.Call, written for this
// project (the SDK is not served by any registry). It has no network or media.
package org.linphone.core;

/**
 * One call of a core. Each action schedules its state changes, which the core reports to its
 * listeners on the main looper (see Core). [getState] is the state last reported. The remote
 * side is played by [simulateRemoteAnswer], [simulateRemoteHangup] and
 * Core.simulateIncomingCall.
 */
public class Call {
    public enum State {
        Idle,
        IncomingReceived,
        PushIncomingReceived,
        OutgoingInit,
        OutgoingProgress,
        OutgoingRinging,
        OutgoingEarlyMedia,
        Connected,
        StreamsRunning,
        Pausing,
        Paused,
        PausedByRemote,
        Resuming,
        Referred,
        Updating,
        UpdatedByRemote,
        EarlyUpdating,
        EarlyUpdatedByRemote,
        End,
        Released,
        Error,
    }

    public enum Dir {
        Incoming,
        Outgoing,
    }

    private final Core core;
    private final Dir dir;
    private final Address remoteAddress;
    private final CallLog callLog = new CallLog();
    private volatile CallParams params;
    private volatile CallParams currentParams;
    private volatile CallParams remoteParams;
    private volatile AudioDevice outputAudioDevice;
    private volatile AudioDevice inputAudioDevice;
    /** The state last reported to the listeners. */
    volatile State state = State.Idle;
    /** The state the changes already scheduled will end in; actions are checked against it. */
    volatile State pending = State.Idle;

    Call(Core core, Dir dir, Address remoteAddress, CallParams params, CallParams remoteParams) {
        this.core = core;
        this.dir = dir;
        this.remoteAddress = remoteAddress;
        this.params = params;
        this.remoteParams = remoteParams;
    }

    public State getState() {
        return state;
    }

    public Dir getDir() {
        return dir;
    }

    public Address getRemoteAddress() {
        return remoteAddress;
    }

    public CallLog getCallLog() {
        return callLog;
    }

    /** What this side asked for (at invite, accept or the last update). */
    public CallParams getParams() {
        return params;
    }

    /** What both sides agreed; null until the call is connected. */
    public CallParams getCurrentParams() {
        return currentParams;
    }

    /** What the remote side offered; for an outgoing call, null until it answers. */
    public CallParams getRemoteParams() {
        return remoteParams;
    }

    public CallStats getAudioStats() {
        return new CallStats();
    }

    public CallStats getVideoStats() {
        return new CallStats();
    }

    /** No media is measured, so zero. */
    public float getCurrentQuality() {
        return 0f;
    }

    // The getters exist so that Kotlin can use `outputAudioDevice = x` as a property.
    public AudioDevice getOutputAudioDevice() {
        return outputAudioDevice;
    }

    public void setOutputAudioDevice(AudioDevice device) {
        outputAudioDevice = device;
    }

    public AudioDevice getInputAudioDevice() {
        return inputAudioDevice;
    }

    public void setInputAudioDevice(AudioDevice device) {
        inputAudioDevice = device;
    }

    /** Incoming call still ringing: Connected, StreamsRunning. Video only if both sides want it. */
    public void acceptWithParams(CallParams params) {
        synchronized (core) {
            if (dir != Dir.Incoming || pending != State.IncomingReceived) return;
            CallParams local = params != null ? params : core.createCallParams(this);
            this.params = local;
            CallParams agreed = agreed(local, remoteParams != null && remoteParams.isVideoEnabled());
            core.schedule(this, State.Connected, "Connected", () -> currentParams = agreed);
            core.schedule(this, State.StreamsRunning, "Streams running", null);
        }
    }

    /** Refuses a call: End, Released. */
    public void decline(Reason reason) {
        end(reason == Reason.Busy ? "Busy" : "Call declined");
    }

    /** Hangs up: End, Released. */
    public void terminate() {
        end("Call terminated");
    }

    /** Running call: Pausing, Paused. */
    public void pause() {
        synchronized (core) {
            if (pending != State.StreamsRunning) return;
            core.schedule(this, State.Pausing, "Pausing call", null);
            core.schedule(this, State.Paused, "Call paused", null);
        }
    }

    /** Paused call: Resuming, StreamsRunning. */
    public void resume() {
        synchronized (core) {
            if (pending != State.Paused) return;
            core.schedule(this, State.Resuming, "Resuming call", null);
            core.schedule(this, State.StreamsRunning, "Streams running", null);
        }
    }

    /** Running call: Updating, StreamsRunning with [params] agreed (the remote side follows them). */
    public void update(CallParams params) {
        synchronized (core) {
            if (pending != State.StreamsRunning || params == null) return;
            params.setRecording(this.params != null && this.params.isRecording());
            this.params = params;
            CallParams agreed = agreed(params, params.isVideoEnabled());
            CallParams remote = remoteParams != null ? remoteParams.copy() : new CallParams();
            remote.setVideoEnabled(params.isVideoEnabled());
            core.schedule(this, State.Updating, "Updating call", null);
            core.schedule(this, State.StreamsRunning, "Streams running", () -> {
                currentParams = agreed;
                remoteParams = remote;
            });
        }
    }

    /** There is nobody to hear the tone; accepted and dropped. */
    public void sendDtmf(char digit) {}

    public void startRecording() {
        setRecording(true);
    }

    public void stopRecording() {
        setRecording(false);
    }

    /** Blind transfer: the remote side goes to [address], and this call ends (End, Released). */
    public void transferTo(Address address) {
        if (address == null) return;
        end("Call transferred");
    }

    /** Attended transfer: the remote sides of this call and [other] are joined; both calls end. */
    public void transferToAnother(Call other) {
        synchronized (core) {
            if (other == null || isOver(pending) || isOver(other.pending)) return;
            end("Call transferred");
            other.end("Call transferred");
        }
    }

    /** The remote side answers this outgoing call: Connected, StreamsRunning. */
    public void simulateRemoteAnswer() {
        synchronized (core) {
            if (dir != Dir.Outgoing) return;
            if (pending != State.OutgoingInit && pending != State.OutgoingProgress &&
                pending != State.OutgoingRinging) return;
            CallParams local = params;
            CallParams remote = new CallParams();
            remote.setVideoEnabled(local.isVideoEnabled());
            remote.setMediaEncryption(local.getMediaEncryption());
            CallParams agreed = agreed(local, local.isVideoEnabled());
            core.schedule(this, State.Connected, "Connected", () -> {
                remoteParams = remote;
                currentParams = agreed;
            });
            core.schedule(this, State.StreamsRunning, "Streams running", null);
        }
    }

    /** The remote side hangs up: End, Released. */
    public void simulateRemoteHangup() {
        end("Call ended by the remote side");
    }

    private void end(String message) {
        synchronized (core) {
            if (isOver(pending)) return;
            core.schedule(this, State.End, message, null);
            core.schedule(this, State.Released, "Call released", null);
        }
    }

    private static boolean isOver(State s) {
        return s == State.End || s == State.Released || s == State.Error;
    }

    private void setRecording(boolean on) {
        CallParams p = params;
        if (p != null) p.setRecording(on);
        CallParams cur = currentParams;
        if (cur != null) cur.setRecording(on);
    }

    /** The params both sides end up with: [local], video only if the remote side has it too. */
    private CallParams agreed(CallParams local, boolean remoteVideo) {
        CallParams p = local.copy();
        p.setVideoEnabled(local.isVideoEnabled() && remoteVideo);
        p.setUsedPayloadTypes(core.firstEnabled(core.getAudioPayloadTypes()),
            p.isVideoEnabled() ? core.firstEnabled(core.getVideoPayloadTypes()) : null);
        return p;
    }
}
