// Plain stand-in for the Linphone SDK class org.linphone.core.Address, written for this
// project (the SDK is not served by any registry). It has no network or media.
package org.linphone.core;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A SIP address: `sip:user@domain[:port][;param=value...]`, optionally written as
 * `<sip:...>` with a display name before it (`"Alice" <sip:1001@pbx>`). Made by
 * Factory.createAddress, which gives null for text that is not such an address.
 */
public class Address {
    private static final Pattern USER = Pattern.compile("[A-Za-z0-9\\-_.!~*'()&=+$,%#]+");
    private static final Pattern HOST =
        Pattern.compile("[A-Za-z0-9_]([A-Za-z0-9_\\-.]*[A-Za-z0-9_])?|\\[[0-9A-Fa-f:.]+\\]");
    private static final Pattern PARAM_NAME = Pattern.compile("[A-Za-z0-9\\-_.!~*'%]+");
    private static final Pattern PARAM_VALUE = Pattern.compile("[A-Za-z0-9\\-_.!~*'%+:\\[\\]/]+");

    private final String scheme;
    private final String username;
    private final String domain;
    private final int port;
    private final Map<String, String> params;
    private volatile String displayName;

    private Address(String scheme, String username, String domain, int port,
                    Map<String, String> params, String displayName) {
        this.scheme = scheme;
        this.username = username;
        this.domain = domain;
        this.port = port;
        this.params = params;
        this.displayName = displayName;
    }

    /** Parses [text]; null when it is not a SIP address. */
    static Address parse(String text) {
        if (text == null) return null;
        String s = text.trim();
        String display = null;
        int lt = s.indexOf('<');
        if (lt >= 0) {
            if (!s.endsWith(">")) return null;
            String name = s.substring(0, lt).trim();
            if (name.startsWith("\"")) {
                if (name.length() < 2 || !name.endsWith("\"")) return null;
                name = name.substring(1, name.length() - 1).replace("\\\"", "\"");
            } else if (name.contains("\"")) {
                return null;
            }
            display = name.isEmpty() ? null : name;
            s = s.substring(lt + 1, s.length() - 1).trim();
        }
        if (s.isEmpty() || s.chars().anyMatch(Character::isWhitespace)) return null;
        String lower = s.toLowerCase(Locale.ROOT);
        String scheme;
        if (lower.startsWith("sip:")) scheme = "sip";
        else if (lower.startsWith("sips:")) scheme = "sips";
        else return null;
        String rest = s.substring(scheme.length() + 1);

        String user = null;
        int at = rest.lastIndexOf('@');
        if (at >= 0) {
            user = rest.substring(0, at);
            rest = rest.substring(at + 1);
            if (!USER.matcher(user).matches()) return null;
        }
        Map<String, String> params = new LinkedHashMap<>();
        int semi = rest.indexOf(';');
        if (semi >= 0) {
            for (String p : rest.substring(semi + 1).split(";", -1)) {
                int eq = p.indexOf('=');
                String name = eq >= 0 ? p.substring(0, eq) : p;
                String value = eq >= 0 ? p.substring(eq + 1) : null;
                if (!PARAM_NAME.matcher(name).matches()) return null;
                if (value != null && !PARAM_VALUE.matcher(value).matches()) return null;
                params.put(name, value);
            }
            rest = rest.substring(0, semi);
        }
        String host = rest;
        int port = 0;
        int colon = rest.lastIndexOf(':');
        if (colon >= 0 && !rest.endsWith("]")) {
            host = rest.substring(0, colon);
            String p = rest.substring(colon + 1);
            if (!p.matches("[0-9]{1,5}")) return null;
            port = Integer.parseInt(p);
            if (port < 1 || port > 65535) return null;
        }
        if (!HOST.matcher(host).matches()) return null;
        return new Address(scheme, user, host, port, params, display);
    }

    public String getUsername() {
        return username;
    }

    public String getDomain() {
        return domain;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /** The URI alone: `sip:user@domain[:port][;params]`. */
    public String asStringUriOnly() {
        StringBuilder b = new StringBuilder(scheme).append(':');
        if (username != null) b.append(username).append('@');
        b.append(domain);
        if (port > 0) b.append(':').append(port);
        for (Map.Entry<String, String> e : params.entrySet()) {
            b.append(';').append(e.getKey());
            if (e.getValue() != null) b.append('=').append(e.getValue());
        }
        return b.toString();
    }

    /** With a display name: `"Name" <uri>`; without one, the URI alone. */
    public String asString() {
        String name = displayName;
        if (name == null || name.isEmpty()) return asStringUriOnly();
        return "\"" + name.replace("\"", "\\\"") + "\" <" + asStringUriOnly() + ">";
    }
}
