/*
 * Keeps the softphone's SIP account, pairing code, access key, control secret, TLS pin,
 * echo-cancellation choice and environment selector as separate keys in one SharedPreferences.
 * That store is encrypted when the Jetpack security library can build it, and a plain private file
 * otherwise. Each property reads the store directly and writes through apply(), so a later read
 * sees the new value at once while the disk write runs in the background. clearAccount and
 * clearAccess remove separate groups of keys, and clear wipes them all. activeProfile and apiHost
 * combine env and sipServer to choose which server to talk to.
 */
package com.obrilix.softphone

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import org.json.JSONArray
import org.json.JSONObject

class PreferencesStore(context: Context) {

    /** Encrypted preferences; falls back to a plain preferences file if they
     *  can't be created. */
    private val prefs: SharedPreferences = try {
        // The master key is built with the AES256-GCM scheme; any exception from building it or
        // the encrypted store lands in the catch below.
        val key = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        // Key names are encrypted deterministically with AES256-SIV, so a lookup by name still
        // finds its entry, and values are encrypted with AES256-GCM.
        EncryptedSharedPreferences.create(
            context,
            "softphone_secure",
            key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    } catch (e: Exception) {
        // This file has a different name from the encrypted one, so nothing saved in one is
        // visible through the other, and anything stored after a fallback, including the password
        // and secrets, is kept unencrypted.
        context.getSharedPreferences("softphone_fallback", Context.MODE_PRIVATE)
    }

    var sipServer: String?
        get() = prefs.getString(KEY_SERVER, null)
        set(value) = prefs.edit().putString(KEY_SERVER, value).apply()

    /**
     * Reads 5061 until a port has been saved.
     */
    var sipPort: Int
        get() = prefs.getInt(KEY_PORT, DEFAULT_TLS_PORT)
        set(value) = prefs.edit().putInt(KEY_PORT, value).apply()

    /**
     * A missing key already yields "tls"; the elvis only keeps the property's type non-null.
     */
    var sipTransport: String
        get() = prefs.getString(KEY_TRANSPORT, DEFAULT_TRANSPORT) ?: DEFAULT_TRANSPORT
        set(value) = prefs.edit().putString(KEY_TRANSPORT, value).apply()

    var sipUser: String?
        get() = prefs.getString(KEY_USER, null)
        set(value) = prefs.edit().putString(KEY_USER, value).apply()

    var sipPassword: String?
        get() = prefs.getString(KEY_PASSWORD, null)
        set(value) = prefs.edit().putString(KEY_PASSWORD, value).apply()

    var sipDomain: String?
        get() = prefs.getString(KEY_DOMAIN, null)
        set(value) = prefs.edit().putString(KEY_DOMAIN, value).apply()

    var displayName: String?
        get() = prefs.getString(KEY_DISPLAY, null)
        set(value) = prefs.edit().putString(KEY_DISPLAY, value).apply()

    var pairingCode: String?
        get() = prefs.getString(KEY_CODE, null)
        set(value) = prefs.edit().putString(KEY_CODE, value).apply()

    // Last dialed destination.
    var lastDialed: String?
        get() = prefs.getString(KEY_LAST_DIALED, null)
        set(value) = prefs.edit().putString(KEY_LAST_DIALED, value).apply()

    /** Access key ID. */
    var accessId: String?
        get() = prefs.getString(KEY_ACCESS_ID, null)
        set(value) = prefs.edit().putString(KEY_ACCESS_ID, value).apply()

    /** Access key secret. */
    var accessSecret: String?
        get() = prefs.getString(KEY_ACCESS_SECRET, null)
        set(value) = prefs.edit().putString(KEY_ACCESS_SECRET, value).apply()

    /** Host the access key belongs to. */
    var accessHost: String?
        get() = prefs.getString(KEY_ACCESS_HOST, null)
        set(value) = prefs.edit().putString(KEY_ACCESS_HOST, value).apply()

    /** Enrollment state code surfaced to the UI. */
    var accessState: String?
        get() = prefs.getString(KEY_ACCESS_STATE, null)
        set(value) = prefs.edit().putString(KEY_ACCESS_STATE, value).apply()

    /** Per-account control secret. */
    var controlSecret: String?
        get() = prefs.getString(KEY_CONTROL_SECRET, null)
        set(value) = prefs.edit().putString(KEY_CONTROL_SECRET, value).apply()

    /** True once an admin's remote sign-out cleared the account. */
    var signedOutByAdmin: Boolean
        get() = prefs.getBoolean(KEY_SIGNED_OUT, false)
        set(value) = prefs.edit().putBoolean(KEY_SIGNED_OUT, value).apply()

    /** Persisted TLS pin for this account ([PinnedTls.Pin]), stored as JSON. */
    var certPin: PinnedTls.Pin?
        get() {
            // A missing key returns null without parsing anything.
            val raw = prefs.getString(KEY_CERT_PIN, null) ?: return null
            return try {
                val o = JSONObject(raw)
                // Local helper that turns a JSON string array into a set; an absent or non-array
                // value gives an empty set, and duplicate entries collapse.
                fun set(key: String): Set<String> {
                    val arr = o.optJSONArray(key) ?: return emptySet()
                    return List(arr.length()) { arr.getString(it) }.toSet()
                }
                // caPem uses optString, which returns "" when the field is absent, so takeIf turns
                // both a missing and a blank PEM into null.
                PinnedTls.Pin(
                    set("hosts"),
                    set("leaf"),
                    set("ca"),
                    o.optString("caPem").takeIf { it.isNotBlank() },
                )
            } catch (e: Exception) {
                null  // an unreadable pin reads as no pin
            }
        }
        set(value) {
            // Null removes the key rather than storing JSON, so the getter then returns null at
            // its first check.
            if (value == null) {
                prefs.edit().remove(KEY_CERT_PIN).apply()
                return
            }
            val o = JSONObject()
                .put("hosts", JSONArray(value.hosts.toList()))
                .put("leaf", JSONArray(value.leaf.toList()))
                .put("ca", JSONArray(value.ca.toList()))
            // caPem is written only when present. For example, a Pin with hosts {"h"}, empty leaf
            // and ca sets and a null caPem is stored as {"hosts":["h"],"leaf":[],"ca":[]} and
            // reads back as the same sets with a null caPem.
            value.caPem?.let { o.put("caPem", it) }
            prefs.edit().putString(KEY_CERT_PIN, o.toString()).apply()
        }

    /** AEC choice for this device, or null when unset. */
    var aecChoice: String?
        get() = prefs.getString(KEY_AEC_CHOICE, null)
        set(value) = prefs.edit().putString(KEY_AEC_CHOICE, value).apply()

    /**
     * Environment selector. Defaults to "PHONES"; the stored value is mapped
     * through [ServerProfile.fromKey].
     */
    var env: String?
        get() = prefs.getString(KEY_ENV, ServerProfile.DEFAULT.name)
        set(value) = prefs.edit().putString(KEY_ENV, value).apply()

    /** Clears the SIP account and the pairing code. */
    fun clearAccount() {
        // Uses one editor, so all six removals land in a single apply. Port, transport, access
        // key, control secret, pin, env and the signed-out flag are kept.
        prefs.edit()
            .remove(KEY_USER).remove(KEY_PASSWORD).remove(KEY_SERVER)
            .remove(KEY_DOMAIN).remove(KEY_DISPLAY).remove(KEY_CODE)
            .apply()
    }

    /** Forgets this device's access key. */
    fun clearAccess() {
        // Removes only the four access keys; the SIP account and control secret stay.
        prefs.edit()
            .remove(KEY_ACCESS_ID).remove(KEY_ACCESS_SECRET)
            .remove(KEY_ACCESS_HOST).remove(KEY_ACCESS_STATE)
            .apply()
    }

    /**
     * True only when server, user and password are all non-blank; domain, display name, port and
     * transport are not checked.
     */
    val isConfigured: Boolean
        get() = !sipServer.isNullOrBlank() && !sipUser.isNullOrBlank() && !sipPassword.isNullOrBlank()

    /**
     * Wipes every key, including env and the pin, so env then reads as PHONES and sipPort as 5061.
     */
    fun clear() = prefs.edit().clear().apply()

    /** The active profile. A stored value that isn't literally "CUSTOM" but maps
     *  to CUSTOM falls back to PHONES when no server host, or the PHONES host,
     *  is saved. */
    fun activeProfile(): ServerProfile {
        // fromKey gives PHONES for null, "" or "PHONES" and CUSTOM for every other string.
        var p = ServerProfile.fromKey(env)
        // Only an env value that is not literally "CUSTOM" gets here, such as an unrecognized
        // name; an explicit "CUSTOM" stays CUSTOM even with no server saved.
        if (p == ServerProfile.CUSTOM && env != ServerProfile.CUSTOM.name) {
            val h = sipServer?.trim().orEmpty()
            // For example, an unrecognized env with sipServer " sip.provider.example " trims to
            // the PHONES host and resolves to PHONES, while any other non-blank host keeps CUSTOM.
            if (h.isEmpty() || h.equals(ServerProfile.PHONES.host, ignoreCase = true)) p = ServerProfile.PHONES
        }
        return p
    }

    /** Host for API calls: the saved SIP server, else the PHONES host. */
    fun apiHost(): String = sipServer?.takeIf { it.isNotBlank() } ?: ServerProfile.PHONES.host

    companion object {
        /**
         * Same host as ServerProfile.PHONES, and the pairing URL below matches PHONES.pairingUrl.
         */
        const val DEFAULT_SERVER = "sip.provider.example"
        const val DEFAULT_TLS_PORT = 5061
        const val DEFAULT_TRANSPORT = "tls"
        /** Softphone pairing endpoint. */
        const val PAIRING_URL = "https://pairing.provider.example/api/vmgate/api/softphone-pair"
        /**
         * These strings name the stored entries, so changing one makes values saved under the old
         * name unreachable.
         */
        private const val KEY_SERVER = "sip_server"
        private const val KEY_PORT = "sip_port"
        private const val KEY_TRANSPORT = "sip_transport"
        private const val KEY_USER = "sip_user"
        private const val KEY_PASSWORD = "sip_password"
        private const val KEY_DOMAIN = "sip_domain"
        private const val KEY_DISPLAY = "display_name"
        private const val KEY_CODE = "pairing_code"
        private const val KEY_CONTROL_SECRET = "control_secret"
        private const val KEY_SIGNED_OUT = "signed_out_by_admin"
        private const val KEY_LAST_DIALED = "last_dialed"
        private const val KEY_ACCESS_ID = "access_id"
        private const val KEY_ACCESS_SECRET = "access_secret"
        private const val KEY_ACCESS_HOST = "access_host"
        private const val KEY_ACCESS_STATE = "access_state"
        private const val KEY_CERT_PIN = "cert_pin"
        private const val KEY_AEC_CHOICE = "media_aec_choice"
        /**
         * Holds a ServerProfile name that activeProfile passes through fromKey.
         */
        private const val KEY_ENV = "env_profile"
    }
}
