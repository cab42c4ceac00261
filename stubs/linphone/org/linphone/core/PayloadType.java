// Plain stand-in for the Linphone SDK class org.linphone.core.PayloadType, written for this
// project (the SDK is not served by any registry). It has no network or media.
package org.linphone.core;

/** A codec entry of the core's audio or video list: a name, a clock rate and an on/off flag. */
public class PayloadType {
    private final String mimeType;
    private final int clockRate;
    private volatile boolean enabled = true;
    private volatile String recvFmtp;
    private volatile int normalBitrate;

    PayloadType(String mimeType, int clockRate) {
        this.mimeType = mimeType;
        this.clockRate = clockRate;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getClockRate() {
        return clockRate;
    }

    public void enable(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean enabled() {
        return enabled;
    }

    // The getters exist so that Kotlin can use `recvFmtp = x` / `normalBitrate = x` as properties.
    public String getRecvFmtp() {
        return recvFmtp;
    }

    public void setRecvFmtp(String fmtp) {
        recvFmtp = fmtp;
    }

    /** In kbit/s. */
    public int getNormalBitrate() {
        return normalBitrate;
    }

    public void setNormalBitrate(int kbps) {
        normalBitrate = kbps;
    }
}
