package com.obrilix.softphone

import android.content.Context
import com.obrilix.softphone.ui.GroupCall
import com.obrilix.softphone.ui.GroupParticipant
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/**
 * Per-call HTTPS phone-control client: conference state, adding and removing
 * participants and ending the conference, each request addressed by call leg
 * and authenticated with the workspace bearer.
 */
class CallControlClient(context: Context) {

    private val prefs = PreferencesStore(context)
    private val http = PinnedTls.Factory(
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build(),
    )

    /** callId → the leg id the server last reported for that call. */
    private val legs = HashMap<String, String>()

    sealed class Result<out T> {
        data class Ok<T>(val value: T) : Result<T>()
        object Unsupported : Result<Nothing>()
        // status stays 0 when no HTTP response was read.
        data class Failed(val message: String, val status: Int = 0) : Result<Nothing>()
    }

    /** The current group state of a call plus whether the server offers a video conference. */
    data class Conference(val group: GroupCall?, val videoSupported: Boolean)

    val host: String get() = prefs.apiHost()

    /** GET /conference — an inactive group comes back as a null group, not an error. */
    fun conference(callId: String): Result<Conference> =
        send(callId, "GET", "/conference", null) { j ->
            Conference(parseGroup(j), j.optBoolean("video_conference", false))
        }

    /** POST /add — dials [number] into the call's conference. */
    fun add(
        callId: String,
        number: String,
        video: Boolean = false,
    ): Result<GroupCall?> {
        val body = JSONObject().put("number", number)
        if (video) body.put("video", true)
        return send(callId, "POST", "/add", body) { j -> j.optJSONObject("conference")?.let(::parseGroup) }
    }

    /** DELETE /conference/participants/{id}. */
    fun remove(callId: String, participantId: String): Result<GroupCall?> =
        send(callId, "DELETE", "/conference/participants/${enc(participantId)}", null) { j ->
            j.optJSONObject("conference")?.let(::parseGroup)
        }

    fun endForEveryone(callId: String): Result<Unit> =
        send(callId, "POST", "/conference/end", JSONObject()) { Unit }

    /**
     * URLEncoder writes a space as '+', which a path reads as a literal plus; "a b" becomes
     * "a%20b".
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /**
     * One request with a single re-mint: a 401 on the first attempt forgets
     * the cached bearer and retries once with a fresh one.
     */
    private fun <T> send(
        callId: String,
        method: String,
        path: String,
        body: JSONObject?,
        parse: (JSONObject) -> T,
    ): Result<T> {
        for (attempt in 0 until 2) {
            val token = when (val t = WorkspaceAuth.get(prefs, http, fresh = attempt > 0)) {
                is WorkspaceAuth.Token.Ok -> t.token
                is WorkspaceAuth.Token.Unsupported -> return Result.Unsupported
                is WorkspaceAuth.Token.Failed -> return Result.Failed(t.message)
            }
            // Use the leg the server last reported for this call, falling
            // back to the caller's own callId.
            val legId = synchronized(legs) { legs[callId] } ?: callId
            // OkHttp rejects a POST without a body and a GET with one, so a bodyless POST sends
            // "{}" while GET and DELETE send nothing.
            val payload = body?.toString()?.toRequestBody(JSON)
                ?: if (method == "POST") "{}".toRequestBody(JSON) else null
            val req = Request.Builder()
                .url("https://$host/api/phone-app/calls/${enc(legId)}$path")
                .header("Authorization", "Bearer $token")
                .method(method, payload)
                .build()
            val response = try {
                http.newCall(req).execute()
            } catch (e: IOException) {
                // A network failure is not retried and carries status 0.
                return Result.Failed("Could not reach $host. Check the connection.")
            }
            response.use { r ->
                // A body that is not a JSON envelope with "ok" means the
                // server does not offer this endpoint.
                val j = try {
                    JSONObject(r.body?.string().orEmpty())
                } catch (e: Exception) {
                    null
                }
                // Checked before the 401 retry, so a 401 whose body is not a JSON envelope with
                // "ok" reports Unsupported and is not retried.
                if (j == null || !j.has("ok")) return Result.Unsupported
                // Only the first attempt re-mints. return@use closes the response and lets the
                // loop run attempt 1 with fresh = true.
                if (r.code == 401 && attempt == 0) {
                    WorkspaceAuth.forget(prefs)
                    return@use
                }
                // Both must hold: an "ok": true body with a non-2xx code, or a 2xx with "ok":
                // false, is reported as Failed.
                if (j.optBoolean("ok") && r.isSuccessful) {
                    // Remember the leg id the server reports for later requests on this call.
                    j.optString("call").takeIf { it.length >= 32 }?.let {
                        synchronized(legs) { legs[callId] = it }
                    }
                    return Result.Ok(parse(j))
                }
                // Drops the stored leg so the next request on this call falls back to callId.
                if (r.code == 404) synchronized(legs) { legs.remove(callId) }
                // A blank or missing "error" falls back to the HTTP code, e.g. "The server refused
                // (HTTP 500)."
                val msg = j.optString("error").ifBlank { "The server refused (HTTP ${r.code})." }
                return Result.Failed(msg, r.code)
            }
        }
        return Result.Failed("The server did not accept this phone's sign-in.", 401)
    }

    companion object {
        private val JSON = "application/json".toMediaType()

        /** host → when it was last marked unsupported. */
        private val unsupportedAt = HashMap<String, Long>()
        private const val UNSUPPORTED_TTL_MS = 30 * 60 * 1000L

        fun knownUnsupported(host: String): Boolean = synchronized(unsupportedAt) {
            // The TTL is 30 × 60 × 1000 = 1,800,000 ms. A host never marked gives false.
            unsupportedAt[host]?.let { System.currentTimeMillis() - it < UNSUPPORTED_TTL_MS } ?: false
        }

        fun markUnsupported(host: String) = synchronized(unsupportedAt) {
            unsupportedAt[host] = System.currentTimeMillis()
        }

        /** Reads a GroupCall by key. Returns null for an inactive group without participants. */
        fun parseGroup(j: JSONObject): GroupCall? {
            val arr = j.optJSONArray("participants")
            val participants = ArrayList<GroupParticipant>()
            if (arr != null) for (i in 0 until arr.length()) {
                // Entries that are not JSON objects are skipped.
                val p = arr.optJSONObject(i) ?: continue
                participants += GroupParticipant(
                    id = p.optString("id"),
                    number = p.optString("number"),
                    name = p.optString("name"),
                    role = p.optString("role", "participant"),
                    state = p.optString("state", "joined"),
                    reason = p.optString("reason"),
                    muted = p.optBoolean("muted", false),
                    me = p.optBoolean("me", false),
                    talking = p.optBoolean("talking", false),
                    video = p.optBoolean("video", false),
                )
            }
            // An inactive group that still lists participants is returned, not null.
            if (!j.optBoolean("active", false) && participants.isEmpty()) return null
            return GroupCall(
                active = j.optBoolean("active", false),
                ended = j.optBoolean("ended", false),
                youAreHost = j.optBoolean("you_are_host", false),
                host = j.optString("host"),
                participants = participants,
                max = j.optInt("max_participants", 8),
                endedBecause = j.optString("ended_because"),
                video = j.optBoolean("video", false),
                videoCodec = j.optString("video_codec"),
            )
        }
    }
}
