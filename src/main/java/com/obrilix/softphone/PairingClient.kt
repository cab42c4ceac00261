/*
 * Talks to a provisioning server over HTTPS with JSON POST bodies in three flows: pairing with a
 * code, an access request that an administrator approves and the phone then polls, and redeeming a
 * sign-in code, optionally under a pin. Each flow turns the server's JSON into either a Result
 * holding SIP registration fields or an Access holding a request state. Any Exception is caught
 * and returned as a failed value. Pairing and the access calls share one client made by
 * PinnedTls.Factory from base, while redeemInvite uses base or a per-call client built from a pin.
 * Access must be requested first, because the id and secret it returns are what each status poll
 * sends back.
 */
package com.obrilix.softphone

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Posts a pairing code to the softphone-pair endpoint and, on success, pulls
 * the SIP registration details out of the response.
 *
 * No retries here — the caller decides whether to retry on failure.
 */
class PairingClient {

    /**
     * A failed Result sets only ok and message, so every other field keeps its default: null, or
     * the default port and transport.
     */
    data class Result(
        val ok: Boolean,
        val message: String,
        val sipServer: String? = null,
        val sipPort: Int = PreferencesStore.DEFAULT_TLS_PORT,
        val sipTransport: String = PreferencesStore.DEFAULT_TRANSPORT,
        val sipUser: String? = null,
        val sipPassword: String? = null,
        val sipDomain: String? = null,
        val displayName: String? = null,
        /** PEM of the pinned trust anchors, set when a pin was used. */
        val caPem: String? = null
    )

    /**
     * Base client with 15-second connect and read timeouts, shared by every flow, either directly
     * or wrapped.
     */
    private val base = OkHttpClient
        .Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    // Requests go through PinnedTls on top of the base client.
    private val http = PinnedTls.Factory(base)

    fun pair(
        code: String,
        deviceName: String,
        pairingUrl: String = "https://uc.example/api/vmgate/api/softphone-pair"
    ): Result {
        return try {
            // The same code is sent under both the "code" and "pairingCode" keys.
            val payload = JSONObject()
                .put("code", code)
                .put("pairingCode", code)
                .put("deviceName", deviceName)
                .put("kind", "softphone-client")
            val req = Request.Builder()
                .url(pairingUrl)
                .post(payload.toString().toRequestBody("application/json".toMediaType()))
                .build()
            // use closes the response even when a return leaves the block early, and the body is
            // read once into txt.
            http.newCall(req).execute().use { resp ->
                val txt = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    // A non-2xx reply keeps at most 200 characters of the body, so for example a
                    // 502 with a long HTML page gives "HTTP 502: " plus its first 200 characters.
                    return Result(false, "HTTP ${resp.code}: ${txt.take(200)}")
                }
                // A 2xx body that is not a JSON object makes this throw, and the catch below
                // reports it with the "Network:" prefix.
                val json = JSONObject(txt)
                // A missing or non-boolean "success" counts as false, so only an explicit true
                // goes on.
                if (!json.optBoolean("success", false)) {
                    return Result(false, json.optString("error", "Pairing rejected"))
                }
                // optString with no fallback yields an empty string for a missing key, so sipUser
                // and sipPassword are "" rather than null. sipDomain falls back to the sipServer
                // value and then to the fixed default host.
                Result(
                    ok = true,
                    message = "Paired",
                    sipServer = json.optString("sipServer", "phones.example"),
                    sipPort = json.optInt("sipPort", PreferencesStore.DEFAULT_TLS_PORT),
                    sipTransport = json.optString("sipTransport", PreferencesStore.DEFAULT_TRANSPORT),
                    sipUser = json.optString("sipUser"),
                    sipPassword = json.optString("sipPassword"),
                    sipDomain = json.optString(
                        "sipDomain",
                        json.optString("sipServer", "phones.example")
                    ),
                    displayName = json.optString("displayName", deviceName),
                )
            }
        } catch (e: Exception) {
            // Timeouts, I/O errors and JSON parse errors all end here with the same prefix.
            Result(false, "Network: ${e.message ?: "unknown"}")
        }
    }

    // ─── Admin-approved softphone registration ──────────────────────
    // The phone submits an access request, then polls its status; once the
    // request is approved the status response carries the SIP config.

    data class Access(
        /** pending | approved | rejected | error, or the status the server reports */
        val state: String,
        val message: String = "",
        val id: String? = null,
        val secret: String? = null,
        /** Populated when state == "approved". */
        val signIn: Result? = null,
    )

    /**
     * Returns the status code with the parsed body; a body that is not a JSON object becomes an
     * empty object, so callers rely on opt defaults. Network exceptions are not caught here, and
     * each caller wraps the call in its own try.
     */
    private fun postJson(url: String, payload: JSONObject): Pair<Int, JSONObject> {
        val req = Request.Builder()
            .url(url)
            .post(payload.toString().toRequestBody("application/json".toMediaType()))
            .build()
        http.newCall(req).execute().use { resp ->
            val txt = resp.body?.string().orEmpty()
            val json = try { JSONObject(txt) } catch (_: Exception) { JSONObject() }
            // This return leaves postJson from inside use, after the response is closed.
            return Pair(resp.code, json)
        }
    }

    /** Submit (or re-submit) a registration request. */
    fun requestAccess(host: String, deviceId: String, model: String, name: String, appVersion: String): Access {
        return try {
            val (code, json) = postJson(
                "https://$host/api/dialer-access-request",
                JSONObject().put("deviceId", deviceId).put("model", model).put("name", name)
                    .put("platform", "android").put("appVersion", appVersion)
            )
            // 403 is checked first, so it means rejected whatever the body says. A 2xx also needs
            // ok to be true: a 200 with ok false becomes an error, "Request failed (HTTP 200)"
            // unless the body supplies an error.
            when {
                code == 403 -> Access("rejected", json.optString("error", "Access refused by the administrator"))
                code in 200..299 && json.optBoolean("ok") ->
                    Access("pending", id = json.optString("id"), secret = json.optString("secret"))
                else -> Access("error", json.optString("error", "Request failed (HTTP $code)"))
            }
        } catch (e: Exception) {
            Access("error", "Network: ${e.message ?: "unknown"}")
        }
    }

    /** Poll the status of an earlier request. On "approved" the config is included. */
    fun accessStatus(host: String, id: String, secret: String, deviceId: String): Access {
        return try {
            val (code, json) = postJson(
                "https://$host/api/dialer-access-request/status",
                JSONObject().put("id", id).put("secret", secret).put("deviceId", deviceId)
            )
            // A "status" key in the body wins; without one, 404 maps to "unknown" and any other
            // code to "error". For example, a 404 with an empty body gives Access("unknown", "").
            val state = json.optString("status", if (code == 404) "unknown" else "error")
            // An "approved" state with no config falls to the else branch and returns "approved"
            // with signIn left null.
            if (state == "approved" && json.has("config")) {
                val cfg = json.getJSONObject("config")
                // username falls back to extension, sipServer to the host that was polled, and
                // sipDomain to sipServer and then the host.
                val signIn = Result(
                    ok = true,
                    message = "Signed in",
                    sipServer = cfg.optString("sipServer", host),
                    sipPort = cfg.optInt("sipPort", PreferencesStore.DEFAULT_TLS_PORT),
                    sipTransport = cfg.optString("sipTransport", PreferencesStore.DEFAULT_TRANSPORT),
                    sipUser = cfg.optString("username", cfg.optString("extension")),
                    sipPassword = cfg.optString("password"),
                    sipDomain = cfg.optString("sipDomain", cfg.optString("sipServer", host)),
                    displayName = cfg.optString("displayName", cfg.optString("extension")),
                )
                Access("approved", signIn = signIn)
            } else {
                // The message prefers "message", then "error", then an empty string.
                Access(state, json.optString("message", json.optString("error", "")))
            }
        } catch (e: Exception) {
            Access("error", "Network: ${e.message ?: "unknown"}")
        }
    }

    /**
     * Redeem an instant sign-in code for a SIP config. When [pin] is given,
     * the server is trusted through that pin and its trust anchors are
     * returned as [Result.caPem].
     */
    fun redeemInvite(host: String, token: String, deviceId: String, pin: PinnedTls.Pin? = null): Result {
        return try {
            val json = JSONObject().put("token", token).put("deviceId", deviceId)
            val req = Request.Builder()
                .url("https://$host/api/dialer-invite-redeem")
                .post(json.toString().toRequestBody("application/json".toMediaType()))
                .build()
            // With a pin, use a client that trusts the server through it.
            val trust = pin?.let { PinnedTls.trustManager(it) }
            val httpNow = if (trust != null) PinnedTls.buildClient(base, trust) else base
            httpNow.newCall(req).execute().use { resp ->
                val txt = resp.body?.string().orEmpty()
                val j = try { JSONObject(txt) } catch (_: Exception) { JSONObject() }
                // Both a 2xx status and an explicit boolean ok true are needed; an unparseable
                // body counts as not ok.
                if (!resp.isSuccessful || j.optBoolean("ok", false) != true) {
                    val err = j.optString("error", "Sign-in code rejected (HTTP ${resp.code})")
                    return Result(false, err)
                }
                // A missing kind reads as "", which is also rejected here.
                if (j.optString("kind") != "sip") {
                    // Only "sip" codes carry a SIP config.
                    return Result(false, "This code is for the web dialer. Scan it with the phone camera instead.")
                }
                // getJSONObject throws when config is absent, so such a reply ends in the catch
                // below.
                val cfg = j.getJSONObject("config")
                Result(
                    ok = true,
                    message = "Signed in",
                    sipServer = cfg.optString("sipServer", host),
                    sipPort = cfg.optInt("sipPort", PreferencesStore.DEFAULT_TLS_PORT),
                    sipTransport = cfg.optString("sipTransport", PreferencesStore.DEFAULT_TRANSPORT),
                    sipUser = cfg.optString("username", cfg.optString("extension")),
                    sipPassword = cfg.optString("password"),
                    sipDomain = cfg.optString("sipDomain", cfg.optString("sipServer", host)),
                    displayName = cfg.optString("displayName", cfg.optString("extension")),
                    caPem = trust?.anchors?.joinToString("") { PinnedTls.pem(it) },
                )
            }
        } catch (e: Exception) {
            // Unlike the other flows, the error text comes from PinnedTls.message, given the bare
            // host and whether a pin was in use.
            Result(false, PinnedTls.message(e, PinnedTls.bareHost(host), pin != null))
        }
    }
}
