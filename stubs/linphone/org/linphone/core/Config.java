// Plain stand-in for the Linphone SDK class org.linphone.core.Config, written for this
// project (the SDK is not served by any registry). It has no network or media.
package org.linphone.core;

import java.util.HashMap;
import java.util.Map;

/** Integer settings kept in memory by section and key; nothing is written to disk. */
public class Config {
    private final Map<String, Integer> ints = new HashMap<>();

    Config() {}

    public synchronized int getInt(String section, String key, int defaultValue) {
        Integer v = ints.get(section + "/" + key);
        return v != null ? v : defaultValue;
    }

    public synchronized void setInt(String section, String key, int value) {
        ints.put(section + "/" + key, value);
    }
}
