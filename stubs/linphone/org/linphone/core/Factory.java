// Plain stand-in for the Linphone SDK class org.linphone.core.Factory, written for this
// project (the SDK is not served by any registry). It has no network or media.
package org.linphone.core;

import android.content.Context;

/** The entry point: one instance, which makes cores, addresses and the other plain objects. */
public class Factory {
    private static final Factory INSTANCE = new Factory();

    private Factory() {}

    public static Factory instance() {
        return INSTANCE;
    }

    /** There are no engine logs to switch on; the call is accepted and does nothing. */
    public void setDebugMode(boolean enabled, String tag) {}

    /** There is no log collection; the call is accepted and does nothing. */
    public void enableLogCollection(LogCollectionState state) {}

    /** A new, stopped core. Nothing is read from or written to [configPath]. */
    public Core createCore(String configPath, String factoryConfigPath, Context context) {
        return new Core();
    }

    /** Parses `sip:user@domain[:port][;transport=x]`, `<sip:...>` or `"Name" <sip:...>`; null otherwise. */
    public Address createAddress(String address) {
        return Address.parse(address);
    }

    public AuthInfo createAuthInfo(String username, String userid, String password, String ha1,
                                   String realm, String domain) {
        return new AuthInfo(username, password, ha1, realm, domain);
    }

    /** Known names: 1080p, 720p, vga, cif, qvga, qcif; null for any other. */
    public VideoDefinition createVideoDefinitionFromName(String name) {
        if (name == null) return null;
        switch (name.toLowerCase(java.util.Locale.ROOT)) {
            case "1080p": return new VideoDefinition(1920, 1080);
            case "720p": return new VideoDefinition(1280, 720);
            case "vga": return new VideoDefinition(640, 480);
            case "cif": return new VideoDefinition(352, 288);
            case "qvga": return new VideoDefinition(320, 240);
            case "qcif": return new VideoDefinition(176, 144);
            default: return null;
        }
    }

    public VideoActivationPolicy createVideoActivationPolicy() {
        return new VideoActivationPolicy();
    }
}
