// Plain stand-in for the Linphone SDK class org.linphone.core.NatPolicy, written for this
// project (the SDK is not served by any registry). It has no network or media.
package org.linphone.core;

/** Only holds the two flags; there is no network to traverse. */
public class NatPolicy {
    private boolean stunEnabled;
    private boolean iceEnabled;

    NatPolicy() {}

    // The getters exist so that Kotlin can use `isStunEnabled = x` as a property.
    public boolean isStunEnabled() {
        return stunEnabled;
    }

    public void setStunEnabled(boolean enabled) {
        stunEnabled = enabled;
    }

    public boolean isIceEnabled() {
        return iceEnabled;
    }

    public void setIceEnabled(boolean enabled) {
        iceEnabled = enabled;
    }
}
