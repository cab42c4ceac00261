// Plain stand-in for the Linphone SDK class org.linphone.core.AuthInfo, written for this
// project (the SDK is not served by any registry). It has no network or media.
package org.linphone.core;

/** Credentials as given to Factory.createAuthInfo. */
public class AuthInfo {
    private final String username;
    private final String password;
    private final String ha1;
    private final String realm;
    private final String domain;

    AuthInfo(String username, String password, String ha1, String realm, String domain) {
        this.username = username;
        this.password = password;
        this.ha1 = ha1;
        this.realm = realm;
        this.domain = domain;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getHa1() {
        return ha1;
    }

    public String getRealm() {
        return realm;
    }

    public String getDomain() {
        return domain;
    }
}
