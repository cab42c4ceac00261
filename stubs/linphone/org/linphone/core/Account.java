// Plain stand-in for the Linphone SDK class org.linphone.core.Account, written for this
// project (the SDK is not served by any registry). It has no network or media.
package org.linphone.core;

/**
 * A SIP account. Once added to its core with registration enabled it reports Progress, then Ok
 * or Failed (see Core), through the core's listeners.
 */
public class Account {
    private final Core core;
    private volatile AccountParams params;
    /** The state last reported to the listeners. */
    volatile RegistrationState state = RegistrationState.None;
    /** The state the reports already posted will end in. */
    volatile RegistrationState pending = RegistrationState.None;

    Account(Core core, AccountParams params) {
        this.core = core;
        this.params = params;
    }

    public AccountParams getParams() {
        return params;
    }

    /** A change of identity or server, or registration turned on or off, re-registers or clears. */
    public void setParams(AccountParams params) {
        AccountParams old;
        synchronized (core) {
            old = this.params;
            this.params = params;
        }
        core.accountParamsChanged(this, old, params);
    }

    public RegistrationState getState() {
        return state;
    }

    /** Registers again: Progress, then Ok or Failed. */
    public void refreshRegister() {
        core.refreshRegister(this);
    }
}
