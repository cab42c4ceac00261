// Plain stand-in for the Linphone SDK class org.linphone.core.CallLog, written for this
// project (the SDK is not served by any registry). It has no network or media.
package org.linphone.core;

import java.util.UUID;

/** Holds the call's id, unique per call. */
public class CallLog {
    private final String callId = UUID.randomUUID().toString();

    CallLog() {}

    public String getCallId() {
        return callId;
    }
}
