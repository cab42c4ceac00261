// Plain stand-in for the Linphone SDK class org.linphone.core.CallStats, written for this
// project (the SDK is not served by any registry). It has no network or media.
package org.linphone.core;

/** Every figure is zero: no media flows in this stand-in. */
public class CallStats {
    CallStats() {}

    public float getDownloadBandwidth() {
        return 0f;
    }

    public float getUploadBandwidth() {
        return 0f;
    }

    public float getRtcpDownloadBandwidth() {
        return 0f;
    }

    public float getLocalLossRate() {
        return 0f;
    }

    public float getReceiverLossRate() {
        return 0f;
    }

    public float getSenderInterarrivalJitter() {
        return 0f;
    }

    public float getRoundTripDelay() {
        return 0f;
    }

    public float getJitterBufferSizeMs() {
        return 0f;
    }
}
