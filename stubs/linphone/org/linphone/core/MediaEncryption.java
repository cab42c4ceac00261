// Plain stand-in for the Linphone SDK class org.linphone.core.MediaEncryption, written for this
// project (the SDK is not served by any registry). It has no network or media.
package org.linphone.core;

/** Until one is set, the core's and the params' encryption is null (none). */
public enum MediaEncryption {
    SRTP,
}
