// Plain stand-in for the Linphone SDK class org.linphone.core.Core, written for this
// project (the SDK is not served by any registry). It has no network or media.
package org.linphone.core;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The engine. It keeps its settings, accounts, credentials and calls, and reports every change
 * to the listeners added with [addListener]: each report is posted to the main looper, so it
 * arrives after the call that caused it, in order. A report goes to the listeners present when
 * it is delivered.
 *
 * - [start]: GlobalState On ([stop]: Off).
 * - An account added with registration enabled: Progress, then Ok when its params have an
 *   identity address, a server address, and an AuthInfo with a password exists for the
 *   identity's username; otherwise Failed. Account.refreshRegister does the same again.
 * - Calls: see Call. A call is in [getCalls] from its creation until Released is reported.
 *   [getCurrentCall] is the call that is set up or running, not paused and not still ringing in.
 * - Audio devices: earpiece and speaker (play), microphone (record).
 * - The remote side: [simulateIncomingCall], Call.simulateRemoteAnswer and
 *   Call.simulateRemoteHangup.
 */
public class Core {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<CoreListenerStub> listeners = new CopyOnWriteArrayList<>();
    private final List<Call> calls = new CopyOnWriteArrayList<>();
    private final List<Account> accounts = new CopyOnWriteArrayList<>();
    private final List<AuthInfo> authInfos = new CopyOnWriteArrayList<>();
    private final Config config = new Config();
    private boolean started;

    private final AudioDevice earpiece =
        new AudioDevice(AudioDevice.Type.Earpiece, "Earpiece", AudioDevice.Capabilities.CapabilityPlay);
    private final AudioDevice speaker =
        new AudioDevice(AudioDevice.Type.Speaker, "Speaker", AudioDevice.Capabilities.CapabilityPlay);
    private final AudioDevice microphone =
        new AudioDevice(AudioDevice.Type.Microphone, "Microphone", AudioDevice.Capabilities.CapabilityRecord);
    private volatile AudioDevice outputAudioDevice = earpiece;
    private volatile AudioDevice inputAudioDevice = microphone;

    private volatile PayloadType[] audioPayloadTypes = {
        new PayloadType("opus", 48000),
        new PayloadType("G722", 8000),
        new PayloadType("PCMU", 8000),
        new PayloadType("PCMA", 8000),
    };
    private final PayloadType[] videoPayloadTypes = {
        new PayloadType("VP8", 90000),
        new PayloadType("H264", 90000),
    };
    private final String[] videoDevices = {"FrontCamera", "BackCamera"};

    private volatile Account defaultAccount;
    private volatile String videoDevice = videoDevices[0];
    private volatile boolean videoCaptureEnabled = true;
    private volatile boolean videoDisplayEnabled = true;
    private volatile boolean videoPreviewEnabled;
    private volatile boolean micEnabled = true;
    private volatile VideoDefinition preferredVideoDefinition;
    private volatile float preferredFramerate;
    private volatile VideoActivationPolicy videoActivationPolicy = new VideoActivationPolicy();
    private volatile Object nativeVideoWindowId;
    private volatile Object nativePreviewWindowId;
    private volatile MediaEncryption mediaEncryption;
    private volatile boolean mediaEncryptionMandatory;
    private volatile String stunServer;
    private volatile NatPolicy natPolicy = new NatPolicy();
    private volatile int uploadBandwidth;
    private volatile boolean echoCancellationEnabled = true;
    private volatile String echoCancellerFilterName;
    private volatile boolean agcEnabled;
    private volatile boolean echoLimiterEnabled;
    private volatile float micGainDb;
    private volatile float playbackGainDb;
    private volatile boolean adaptiveRateControlEnabled = true;
    private volatile boolean audioAdaptiveJittcompEnabled = true;
    private volatile boolean genericComfortNoiseEnabled = true;
    private volatile boolean videoAdaptiveJittcompEnabled = true;
    private volatile boolean keepAliveEnabled;

    Core() {}

    // ---------------- lifecycle and listeners ----------------

    public void addListener(CoreListenerStub listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(CoreListenerStub listener) {
        listeners.remove(listener);
    }

    public synchronized void start() {
        if (started) return;
        started = true;
        main.post(() -> {
            for (CoreListenerStub l : listeners) l.onGlobalStateChanged(this, GlobalState.On, "Core started");
        });
    }

    public synchronized void stop() {
        if (!started) return;
        started = false;
        main.post(() -> {
            for (CoreListenerStub l : listeners) l.onGlobalStateChanged(this, GlobalState.Off, "Core stopped");
        });
    }

    // ---------------- accounts and credentials ----------------

    public AccountParams createAccountParams() {
        return new AccountParams();
    }

    public Account createAccount(AccountParams params) {
        return new Account(this, params);
    }

    /** With registration enabled in its params: Progress, then Ok or Failed. */
    public synchronized void addAccount(Account account) {
        if (account == null || accounts.contains(account)) return;
        accounts.add(account);
        AccountParams p = account.getParams();
        if (p != null && p.isRegisterEnabled()) register(account);
    }

    /** A registered account reports Cleared. */
    public synchronized void removeAccount(Account account) {
        if (!accounts.remove(account)) return;
        if (defaultAccount == account) defaultAccount = null;
        clearRegistration(account);
    }

    public Account[] getAccountList() {
        return accounts.toArray(new Account[0]);
    }

    // The getter exists so that Kotlin can use `defaultAccount = x` as a property.
    public Account getDefaultAccount() {
        return defaultAccount;
    }

    public void setDefaultAccount(Account account) {
        defaultAccount = account;
    }

    public void addAuthInfo(AuthInfo info) {
        if (info != null && !authInfos.contains(info)) authInfos.add(info);
    }

    public void removeAuthInfo(AuthInfo info) {
        authInfos.remove(info);
    }

    public AuthInfo[] getAuthInfoList() {
        return authInfos.toArray(new AuthInfo[0]);
    }

    synchronized void refreshRegister(Account account) {
        AccountParams p = account.getParams();
        if (accounts.contains(account) && p != null && p.isRegisterEnabled()) register(account);
    }

    synchronized void accountParamsChanged(Account account, AccountParams old, AccountParams now) {
        if (!accounts.contains(account)) return;
        boolean wasOn = old != null && old.isRegisterEnabled();
        boolean on = now != null && now.isRegisterEnabled();
        if (on && (!wasOn || !sameAddress(old.getIdentityAddress(), now.getIdentityAddress()) ||
            !sameAddress(old.getServerAddress(), now.getServerAddress()))) {
            register(account);
        } else if (!on) {
            clearRegistration(account);
        }
    }

    private void register(Account account) {
        String failure = registrationFailure(account.getParams());
        reportRegistration(account, RegistrationState.Progress, "Registration in progress");
        if (failure == null) reportRegistration(account, RegistrationState.Ok, "Registration successful");
        else reportRegistration(account, RegistrationState.Failed, failure);
    }

    private void clearRegistration(Account account) {
        if (account.pending == RegistrationState.Progress || account.pending == RegistrationState.Ok) {
            reportRegistration(account, RegistrationState.Cleared, "Unregistered");
        }
    }

    /** Null when the account can register, else why it can't. */
    private String registrationFailure(AccountParams p) {
        if (p == null || p.getIdentityAddress() == null) return "No identity address";
        if (p.getServerAddress() == null) return "No server address";
        String user = p.getIdentityAddress().getUsername();
        for (AuthInfo a : authInfos) {
            if (user != null && user.equals(a.getUsername()) &&
                a.getPassword() != null && !a.getPassword().isEmpty()) {
                return null;
            }
        }
        return "Unauthorized: no password for " + user;
    }

    private static boolean sameAddress(Address a, Address b) {
        if (a == null || b == null) return a == b;
        return a.asString().equals(b.asString());
    }

    private void reportRegistration(Account account, RegistrationState state, String message) {
        account.pending = state;
        main.post(() -> {
            account.state = state;
            for (CoreListenerStub l : listeners) l.onAccountRegistrationStateChanged(this, account, state, message);
        });
    }

    // ---------------- calls ----------------

    /** A copy of [call]'s agreed (else asked) params; without a call, audio with the core's encryption. */
    public CallParams createCallParams(Call call) {
        if (call != null) {
            CallParams base = call.getCurrentParams() != null ? call.getCurrentParams() : call.getParams();
            if (base != null) return base.copy();
        }
        CallParams p = new CallParams();
        p.setMediaEncryption(mediaEncryption);
        return p;
    }

    /** A new outgoing call to [address]: OutgoingInit, OutgoingProgress, OutgoingRinging. */
    public synchronized Call inviteAddressWithParams(Address address, CallParams params) {
        if (address == null) return null;
        Call call = new Call(this, Call.Dir.Outgoing, address,
            params != null ? params : createCallParams(null), null);
        calls.add(call);
        schedule(call, Call.State.OutgoingInit, "Starting outgoing call", null);
        schedule(call, Call.State.OutgoingProgress, "Outgoing call in progress", null);
        schedule(call, Call.State.OutgoingRinging, "Remote ringing", null);
        return call;
    }

    /**
     * The remote side calls: a new incoming call from [from] (a SIP address, or a user part
     * that is made into `sip:from`), offering video when [video]: IncomingReceived.
     */
    public synchronized Call simulateIncomingCall(String from, boolean video) {
        Address address = Address.parse(from);
        if (address == null) address = Address.parse("sip:" + from);
        if (address == null) throw new IllegalArgumentException("Not a SIP address: " + from);
        CallParams remote = new CallParams();
        remote.setVideoEnabled(video);
        remote.setMediaEncryption(mediaEncryption);
        Call call = new Call(this, Call.Dir.Incoming, address, createCallParams(null), remote);
        calls.add(call);
        schedule(call, Call.State.IncomingReceived, "Incoming call", null);
        return call;
    }

    public Call[] getCalls() {
        return calls.toArray(new Call[0]);
    }

    public int getCallsNb() {
        return calls.size();
    }

    /** The call that is set up or running: not paused, not ringing in, not ended; else null. */
    public Call getCurrentCall() {
        for (Call c : calls) {
            switch (c.state) {
                case Idle:
                case IncomingReceived:
                case PushIncomingReceived:
                case Pausing:
                case Paused:
                case PausedByRemote:
                case End:
                case Released:
                case Error:
                    break;
                default:
                    return c;
            }
        }
        return null;
    }

    /**
     * Sets [call]'s scheduled state now, and posts to the main looper: run [effect], make
     * [state] the call's state (a Released call leaves the list), then tell the listeners.
     */
    void schedule(Call call, Call.State state, String message, Runnable effect) {
        call.pending = state;
        main.post(() -> {
            synchronized (this) {
                if (effect != null) effect.run();
                call.state = state;
                if (state == Call.State.Released) calls.remove(call);
            }
            for (CoreListenerStub l : listeners) l.onCallStateChanged(this, call, state, message);
        });
    }

    PayloadType firstEnabled(PayloadType[] types) {
        for (PayloadType t : types) if (t.enabled()) return t;
        return null;
    }

    // ---------------- audio devices ----------------

    public AudioDevice[] getAudioDevices() {
        return new AudioDevice[] {earpiece, speaker, microphone};
    }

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

    public boolean isMicEnabled() {
        return micEnabled;
    }

    public void setMicEnabled(boolean enabled) {
        micEnabled = enabled;
    }

    /** There is no ringtone to play; accepted and dropped. */
    public void setNativeRingingEnabled(boolean enabled) {}

    // ---------------- video ----------------
    // Getters that the app does not read exist so that Kotlin can use `x = value` as a property.

    public String[] getVideoDevicesList() {
        return videoDevices.clone();
    }

    public String getVideoDevice() {
        return videoDevice;
    }

    public void setVideoDevice(String device) {
        videoDevice = device;
    }

    public PayloadType[] getVideoPayloadTypes() {
        return videoPayloadTypes.clone();
    }

    public boolean isVideoCaptureEnabled() {
        return videoCaptureEnabled;
    }

    public void setVideoCaptureEnabled(boolean enabled) {
        videoCaptureEnabled = enabled;
    }

    public boolean isVideoDisplayEnabled() {
        return videoDisplayEnabled;
    }

    public void setVideoDisplayEnabled(boolean enabled) {
        videoDisplayEnabled = enabled;
    }

    public boolean isVideoPreviewEnabled() {
        return videoPreviewEnabled;
    }

    public void setVideoPreviewEnabled(boolean enabled) {
        videoPreviewEnabled = enabled;
    }

    public VideoDefinition getPreferredVideoDefinition() {
        return preferredVideoDefinition;
    }

    public void setPreferredVideoDefinition(VideoDefinition definition) {
        preferredVideoDefinition = definition;
    }

    public float getPreferredFramerate() {
        return preferredFramerate;
    }

    public void setPreferredFramerate(float fps) {
        preferredFramerate = fps;
    }

    public VideoActivationPolicy getVideoActivationPolicy() {
        return videoActivationPolicy;
    }

    public void setVideoActivationPolicy(VideoActivationPolicy policy) {
        videoActivationPolicy = policy;
    }

    public Object getNativeVideoWindowId() {
        return nativeVideoWindowId;
    }

    public void setNativeVideoWindowId(Object window) {
        nativeVideoWindowId = window;
    }

    public Object getNativePreviewWindowId() {
        return nativePreviewWindowId;
    }

    public void setNativePreviewWindowId(Object window) {
        nativePreviewWindowId = window;
    }

    // ---------------- encryption and network ----------------

    public MediaEncryption getMediaEncryption() {
        return mediaEncryption;
    }

    public void setMediaEncryption(MediaEncryption encryption) {
        mediaEncryption = encryption;
    }

    public boolean isMediaEncryptionSupported(MediaEncryption encryption) {
        return encryption != null;
    }

    public boolean isMediaEncryptionMandatory() {
        return mediaEncryptionMandatory;
    }

    public void setMediaEncryptionMandatory(boolean mandatory) {
        mediaEncryptionMandatory = mandatory;
    }

    public String getStunServer() {
        return stunServer;
    }

    public void setStunServer(String server) {
        stunServer = server;
    }

    public NatPolicy getNatPolicy() {
        return natPolicy;
    }

    public void setNatPolicy(NatPolicy policy) {
        natPolicy = policy;
    }

    /** Nothing connects, so the trusted roots are not used; accepted and dropped. */
    public void setRootCaData(String pem) {}

    /** In kbit/s; 0 = no cap. */
    public int getUploadBandwidth() {
        return uploadBandwidth;
    }

    public void setUploadBandwidth(int kbps) {
        uploadBandwidth = kbps;
    }

    // ---------------- audio processing and codecs ----------------

    public Config getConfig() {
        return config;
    }

    public PayloadType[] getAudioPayloadTypes() {
        return audioPayloadTypes.clone();
    }

    /** The new order of the audio codecs. */
    public void setAudioPayloadTypes(PayloadType[] types) {
        if (types != null) audioPayloadTypes = types.clone();
    }

    public boolean hasBuiltinEchoCanceller() {
        return false;
    }

    public boolean isEchoCancellationEnabled() {
        return echoCancellationEnabled;
    }

    public void setEchoCancellationEnabled(boolean enabled) {
        echoCancellationEnabled = enabled;
    }

    public String getEchoCancellerFilterName() {
        return echoCancellerFilterName;
    }

    public void setEchoCancellerFilterName(String name) {
        echoCancellerFilterName = name;
    }

    public boolean isAgcEnabled() {
        return agcEnabled;
    }

    public void setAgcEnabled(boolean enabled) {
        agcEnabled = enabled;
    }

    public boolean isEchoLimiterEnabled() {
        return echoLimiterEnabled;
    }

    public void setEchoLimiterEnabled(boolean enabled) {
        echoLimiterEnabled = enabled;
    }

    public float getMicGainDb() {
        return micGainDb;
    }

    public void setMicGainDb(float db) {
        micGainDb = db;
    }

    public float getPlaybackGainDb() {
        return playbackGainDb;
    }

    public void setPlaybackGainDb(float db) {
        playbackGainDb = db;
    }

    public boolean isAdaptiveRateControlEnabled() {
        return adaptiveRateControlEnabled;
    }

    public void setAdaptiveRateControlEnabled(boolean enabled) {
        adaptiveRateControlEnabled = enabled;
    }

    public String getAdaptiveRateAlgorithm() {
        return "basic";
    }

    public boolean isAudioAdaptiveJittcompEnabled() {
        return audioAdaptiveJittcompEnabled;
    }

    public void setAudioAdaptiveJittcompEnabled(boolean enabled) {
        audioAdaptiveJittcompEnabled = enabled;
    }

    /** The starting jitter buffer, in ms. */
    public int getAudioJittcomp() {
        return 60;
    }

    public boolean isGenericComfortNoiseEnabled() {
        return genericComfortNoiseEnabled;
    }

    public void setGenericComfortNoiseEnabled(boolean enabled) {
        genericComfortNoiseEnabled = enabled;
    }

    public boolean isVideoAdaptiveJittcompEnabled() {
        return videoAdaptiveJittcompEnabled;
    }

    public void setVideoAdaptiveJittcompEnabled(boolean enabled) {
        videoAdaptiveJittcompEnabled = enabled;
    }

    public boolean isKeepAliveEnabled() {
        return keepAliveEnabled;
    }

    public void setKeepAliveEnabled(boolean enabled) {
        keepAliveEnabled = enabled;
    }
}
