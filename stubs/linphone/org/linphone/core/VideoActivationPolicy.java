// Plain stand-in for the Linphone SDK class org.linphone.core.VideoActivationPolicy, written for this
// project (the SDK is not served by any registry). It has no network or media.
package org.linphone.core;

/** Only holds the two flags. */
public class VideoActivationPolicy {
    private boolean automaticallyAccept;
    private boolean automaticallyInitiate;

    VideoActivationPolicy() {}

    // The getters exist so that Kotlin can use `automaticallyAccept = x` as a property.
    public boolean getAutomaticallyAccept() {
        return automaticallyAccept;
    }

    public void setAutomaticallyAccept(boolean accept) {
        automaticallyAccept = accept;
    }

    public boolean getAutomaticallyInitiate() {
        return automaticallyInitiate;
    }

    public void setAutomaticallyInitiate(boolean initiate) {
        automaticallyInitiate = initiate;
    }
}
