// Plain stand-in for the Linphone SDK class org.linphone.core.Reason, written for this
// project (the SDK is not served by any registry). It has no network or media.
package org.linphone.core;

public enum Reason {
    Busy,
    Declined,
}
