// Plain stand-in for the Linphone SDK class org.linphone.core.AudioDevice, written for this
// project (the SDK is not served by any registry). It has no network or media.
package org.linphone.core;

/** One of the core's fixed devices: earpiece and speaker (play), microphone (record). */
public class AudioDevice {
    public enum Type {
        Earpiece,
        Speaker,
        Bluetooth,
        Headset,
        Headphones,
        GenericUsb,
        Microphone,
    }

    public enum Capabilities {
        CapabilityPlay,
        CapabilityRecord,
    }

    private final Type type;
    private final String deviceName;
    private final Capabilities capability;

    AudioDevice(Type type, String deviceName, Capabilities capability) {
        this.type = type;
        this.deviceName = deviceName;
        this.capability = capability;
    }

    public Type getType() {
        return type;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public boolean hasCapability(Capabilities capability) {
        return this.capability == capability;
    }
}
