// Plain stand-in for the Linphone SDK class org.linphone.core.CoreListenerStub, written for this
// project (the SDK is not served by any registry). It has no network or media.
package org.linphone.core;

/**
 * Subclass it and override what you need, then Core.addListener. The core calls these on the
 * main looper, later than the call that caused them, in the order the changes happened.
 */
public class CoreListenerStub {
    public void onGlobalStateChanged(Core core, GlobalState state, String message) {}

    public void onAccountRegistrationStateChanged(Core core, Account account, RegistrationState state,
                                                  String message) {}

    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {}

    public void onAudioDevicesListUpdated(Core core) {}
}
