package com.obrilix.softphone

import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException

/**
 * Obtains a messaging (workspace) token by proving we know the SIP
 * extension's own password: POST /api/messaging/dialer-token, which checks
 * the extension's SIP password and returns a token for messaging.
 *
 * The token is held in memory only and never written to storage. Losing it
 * costs one request to re-mint.
 */
object WorkspaceAuth {

    private val JSON = "application/json".toMediaType()
    /**
     * Tokens keyed by API host and SIP user. Every access synchronizes on this map, since HashMap
     * is not thread-safe.
     */
    private val tokens = HashMap<String, String>()

    /**
     * For example, API host h and user 101 give "h|101".
     */
    private fun key(prefs: PreferencesStore) = "${prefs.apiHost()}|${prefs.sipUser}"

    sealed class Token {
        data class Ok(val token: String) : Token()
        /** The server issued no token and gave no specific reason. */
        object Unsupported : Token()
        /** Signed out, refused or unreachable; the message says which. */
        data class Failed(val message: String) : Token()
    }

    /** Drop the cached token, e.g. after the server rejected it. */
    fun forget(prefs: PreferencesStore): String? = synchronized(tokens) {
        // Returns the removed token, or null if none was cached.
        tokens.remove(key(prefs))
    }

    fun get(prefs: PreferencesStore, http: Call.Factory, fresh: Boolean): Token {
        val host = prefs.apiHost()
        val ext  = prefs.sipUser?.trim().orEmpty()
        val pass = prefs.sipPassword.orEmpty()
        // Checked before the cache, so missing credentials fail even when a token is cached.
        if (ext.isEmpty() || pass.isEmpty()) {
            return Token.Failed("Sign this phone in first.")
        }

        val k = key(prefs)
        // fresh = true skips the cache and always sends the request; success overwrites the cached
        // token.
        if (!fresh) synchronized(tokens) { tokens[k] }?.let { return Token.Ok(it) }

        val body = JSONObject()
            .put("username", ext)
            .put("password", pass)
            .toString().toRequestBody(JSON)

        // Only IOException becomes Failed; any other exception reaches the caller.
        return try {
            http.newCall(
                Request.Builder()
                    .url("https://$host/api/messaging/dialer-token")
                    .post(body)
                    .build()
            ).execute().use { resp ->
                // Tolerate a body that is not JSON; a 403 without a JSON body
                // is not reported as a password failure.
                val json = try { JSONObject(resp.body?.string().orEmpty()) } catch (_: Exception) { null }
                // optString gives "" for a missing key, so a 2xx without msgToken yields
                // Unsupported and caches nothing.
                val token = json?.optString("msgToken").orEmpty()
                when {
                    resp.isSuccessful && token.isNotBlank() -> {
                        synchronized(tokens) { tokens[k] = token }
                        Token.Ok(token)
                    }
                    // A 403 counts as a password refusal only with a JSON body; otherwise it falls
                    // through to Unsupported.
                    resp.code == 403 && json != null ->
                        Token.Failed("The server refused this extension's password. Sign the phone in again.")
                    resp.code == 429 ->
                        Token.Failed("Too many attempts. Try again in a minute.")
                    else -> Token.Unsupported
                }
            }
        } catch (_: IOException) {
            // No failure result touches the cache; a cached token stays until forget is called.
            Token.Failed("Could not reach $host. Check the connection and try again.")
        }
    }
}
