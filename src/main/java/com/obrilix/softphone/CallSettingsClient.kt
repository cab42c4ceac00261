package com.obrilix.softphone

import android.content.Context
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Reads and edits the signed-in extension's call-routing settings through the
 * public phone-app API, authenticated with the workspace access token.
 *
 * `GET .../phone-app/call-settings` reads the saved routing: the three
 * forwarding destinations (`cf_always` / `cf_busy` / `cf_noanswer`) and the
 * "Do not disturb" toggle (`dnd`).
 */
class CallSettingsClient(context: Context) {
    private val prefs = PreferencesStore(context)
    private val http: PinnedTls.Factory = PinnedTls.Factory(
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build(),
    )

    /** Saved routing for one extension. */
    data class Settings(
        val extension: String,
        val cfAlways: String,
        val cfBusy: String,
        val cfNoAnswer: String,
        val dnd: Boolean,
    ) {
        /** A forwarding destination by its API field name. */
        fun forward(key: String): String = when (key) {
            // Unknown keys give "", the same as an unset destination.
            KEY_ALWAYS -> cfAlways
            KEY_BUSY -> cfBusy
            KEY_NOANSWER -> cfNoAnswer
            else -> ""
        }
    }

    sealed class Result {
        data class Ok(val settings: Settings) : Result()
        /**
         * [field] names the rejected input when the server's "field" is non-blank, otherwise null.
         */
        data class Failed(val message: String, val field: String? = null) : Result()

        /** The server doesn't offer this endpoint. */
        object Unsupported : Result()
    }

    fun load(): Result = send { tok ->
        Request.Builder().url(url).header("Authorization", "Bearer $tok").get().build()
    }

    /**
     * Save routing. [changes] is sent as the JSON body of a PUT request.
     */
    fun save(changes: JSONObject): Result = send { tok ->
        Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $tok")
            .put(changes.toString().toRequestBody(JSON))
            .build()
    }

    private fun send(build: (token: String) -> Request): Result {
        val user = prefs.sipUser.orEmpty()
        val pass = prefs.sipPassword.orEmpty()
        // Without stored SIP credentials no token is requested and nothing is sent.
        if (user.isBlank() || pass.isBlank()) return Result.Failed("Sign this phone in first.")

        // At most two passes. The second forces a fresh token exchange and only runs after the
        // first pass got a 401.
        for (attempt in 0..1) {
            when (val tok = WorkspaceAuth.get(prefs, http, fresh = attempt > 0)) {
                is WorkspaceAuth.Token.Unsupported -> return Result.Unsupported
                is WorkspaceAuth.Token.Failed -> return Result.Failed(tok.message)
                is WorkspaceAuth.Token.Ok -> {
                    val outcome = try {
                        http.newCall(build(tok.token)).execute().use { resp ->
                            val body = try {
                                JSONObject(resp.body?.string().orEmpty())
                            } catch (_: Exception) {
                                null
                            }
                            when {
                                // Expired or revoked mid-session: re-exchange once.
                                resp.code == 401 && attempt == 0 -> {
                                    // Drop the cached token so the next pass exchanges again. Null
                                    // keeps the loop going.
                                    WorkspaceAuth.forget(prefs)
                                    null
                                }
                                // Checked before success, so a 200 with a non-JSON body counts as
                                // Unsupported, not a failure; an error status with one is a
                                // failure. Parse errors never escape, because the body is caught as
                                // null above.
                                body == null && resp.isSuccessful || resp.code == 404 || resp.code == 405 ->
                                    Result.Unsupported
                                // A successful reply must carry "extension" to count as settings.
                                // Any other 2xx falls to Unsupported below.
                                resp.isSuccessful && body?.has("extension") == true ->
                                    Result.Ok(parse(body))
                                resp.isSuccessful -> Result.Unsupported
                                else -> Result.Failed(
                                    body?.optString("error").orEmpty().ifBlank {
                                        "The server refused the change (HTTP ${resp.code})."
                                    },
                                    field = body?.optString("field")?.ifBlank { null },
                                )
                            }
                        }
                    } catch (_: IOException) {
                        // Network errors return at once, with no second pass.
                        return Result.Failed("Could not reach $host. Check the connection and try again.")
                    }
                    // Null only after a first-pass 401. Every other outcome ends the call here.
                    if (outcome != null) return outcome
                }
            }
        }
        return Result.Failed("The server did not accept this phone's sign-in. Try again.")
    }

    /**
     * Missing string fields become "", and a missing or non-boolean "dnd" reads as false.
     */
    private fun parse(j: JSONObject) = Settings(
        extension = j.optString("extension"),
        cfAlways = j.optString("cf_always"),
        cfBusy = j.optString("cf_busy"),
        cfNoAnswer = j.optString("cf_noanswer"),
        dnd = j.optBoolean("dnd", false),
    )

    val host: String get() = prefs.apiHost()
    /**
     * Rebuilt from prefs on every access, so a changed API host applies to the next request.
     */
    private val url: String get() = "https://$host/api/public/phone-app/call-settings"

    companion object {
        private val JSON = "application/json".toMediaType()

        const val KEY_ALWAYS = "cf_always"
        const val KEY_BUSY = "cf_busy"
        const val KEY_NOANSWER = "cf_noanswer"
        const val KEY_DND = "dnd"

        /** The three forwarding destinations. */
        val FORWARD_KEYS = listOf(KEY_ALWAYS, KEY_BUSY, KEY_NOANSWER)

        /** Strip whitespace, parentheses, dots and hyphens. */
        fun normalize(number: String): String =
            number.replace(Regex("[\\s().-]"), "")

        /**
         * Whether [number], once normalized, is 2 to 32 digits after an
         * optional "+".
         */
        fun isValidNumber(number: String): Boolean =
            normalize(number).matches(Regex("^\\+?\\d{2,32}$"))
    }
}
