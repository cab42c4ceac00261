// Plain stand-in for the Linphone SDK class org.linphone.core.AccountParams, written for this
// project (the SDK is not served by any registry). It has no network or media.
package org.linphone.core;

/** An account's settings; Core.createAccountParams makes one, clone copies it. */
public class AccountParams {
    private volatile Address identityAddress;
    private volatile Address serverAddress;
    private volatile boolean registerEnabled;
    private volatile TransportType transport;
    private volatile int expires;
    private volatile boolean outboundProxyEnabled;

    AccountParams() {}

    public AccountParams clone() {
        AccountParams p = new AccountParams();
        p.identityAddress = identityAddress;
        p.serverAddress = serverAddress;
        p.registerEnabled = registerEnabled;
        p.transport = transport;
        p.expires = expires;
        p.outboundProxyEnabled = outboundProxyEnabled;
        return p;
    }

    public Address getIdentityAddress() {
        return identityAddress;
    }

    public void setIdentityAddress(Address address) {
        identityAddress = address;
    }

    public Address getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(Address address) {
        serverAddress = address;
    }

    public boolean isRegisterEnabled() {
        return registerEnabled;
    }

    public void setRegisterEnabled(boolean enabled) {
        registerEnabled = enabled;
    }

    // The getters below exist so that Kotlin can use `transport = x`, `expires = x` and
    // `isOutboundProxyEnabled = x` as properties.
    public TransportType getTransport() {
        return transport;
    }

    public void setTransport(TransportType transport) {
        this.transport = transport;
    }

    /** In seconds. */
    public int getExpires() {
        return expires;
    }

    public void setExpires(int seconds) {
        expires = seconds;
    }

    public boolean isOutboundProxyEnabled() {
        return outboundProxyEnabled;
    }

    public void setOutboundProxyEnabled(boolean enabled) {
        outboundProxyEnabled = enabled;
    }
}
