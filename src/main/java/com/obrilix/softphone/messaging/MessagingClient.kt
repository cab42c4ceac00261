/*
 * Wraps a server's messaging and meetings HTTP API and its realtime Socket.IO channel for one
 * signed-in phone user. ensureToken posts the stored SIP credentials once and keeps the returned
 * token and own extension in memory. Every request URL then gets that token appended as the `mt`
 * query parameter, and call runs the request, parses the JSON reply and throws on a non-2xx
 * status. Endpoint methods turn the JSON arrays into row objects. connectSocket reuses the same
 * token to open the /msg namespace and pass named events to a callback. All HTTP methods block,
 * and calls made before a token exists send `mt` with no value.
 */
package com.obrilix.softphone.messaging

import android.content.Context
import com.obrilix.softphone.PinnedTls
import com.obrilix.softphone.PreferencesStore
import io.socket.client.IO
import io.socket.client.Socket
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/**
 * Agent-messaging client for the server's /api/messaging endpoints.
 *
 * Auth: mint a dialer token for the phone credentials, then send the raw token as the `mt`
 * query param on every request.
 * Realtime: the /msg Socket.IO namespace, authed with that same token.
 */
class MessagingClient(context: Context) {

    /**
     * Supplies the API host and the SIP username and password used to mint the token.
     */
    private val prefs = PreferencesStore(context)
    // All HTTP requests go through PinnedTls.
    private val http = PinnedTls.Factory(
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    )

    /** Current token — held in memory only, never persisted. */
    @Volatile var token: String? = null
        private set
    /** Own extension as reported by the server. */
    @Volatile var myExt: String? = null
        private set

    /**
     * Read from preferences on every access, so a changed host applies to the next request URL.
     */
    val host get() = prefs.apiHost()
    private val base get() = "https://$host"
    /**
     * Form-style encoding, so a space becomes '+' and '&' or '#' cannot break the query or
     * fragment.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** Mint a dialer token; returns null if no credentials are stored or the request fails. Call off the main thread. */
    fun ensureToken(): String? {
        // Once a token is set, this returns it with no network call; nothing in this class sets it
        // back to null.
        token?.let { return it }
        // Without both stored credentials, no request is made and the result is null.
        val user = prefs.sipUser ?: return null
        val pass = prefs.sipPassword ?: return null
        val body = JSONObject().put("username", user).put("password", pass)
            .toString().toRequestBody("application/json".toMediaType())
        val req = Request.Builder().url("$base/api/messaging/dialer-token").post(body).build()
        // execute() blocks the calling thread; use closes the response even on the early returns
        // below.
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return null
            // A missing body gives null, and a non-2xx status has already returned null above.
            val j = JSONObject(resp.body?.string() ?: return null)
            // optString yields an empty string for a missing key, and ifBlank maps that to null,
            // so token stays null unless the server sent a value.
            token = j.optString("msgToken").ifBlank { null }   // minted token = the `mt`
            myExt = j.optString("extension").ifBlank { null }
            return token
        }
    }

    private fun url(path: String): String {
        val tok = token ?: ""
        // Picks the joiner for the token: "/me" becomes "/me?mt=…", while
        // "/conversations/7/messages?limit=50" becomes "…?limit=50&mt=…".
        val sep = if (path.contains("?")) "&" else "?"
        return "$base/api/messaging$path${sep}mt=${enc(tok)}"
    }

    private fun call(req: Request): JSONObject {
        http.newCall(req).execute().use { resp ->
            val j = try { JSONObject(resp.body?.string() ?: "{}") } catch (e: Throwable) { JSONObject() }
            if (!resp.isSuccessful)
                // Uses the server's "error" text when present; otherwise, for example, an HTML 404
                // page gives "Request failed (404)".
                throw RuntimeException(j.optString("error").ifBlank { "Request failed (${resp.code})" })
            return j
        }
    }

    private fun getJson(path: String): JSONObject = call(Request.Builder().url(url(path)).build())

    // ── Meetings (/api/meetings, same mt token) ──

    private fun meetUrl(path: String): String {
        // Same token-appending rule as url(), but under /api/meetings.
        val sep = if (path.contains("?")) "&" else "?"
        return "$base/api/meetings$path${sep}mt=${enc(token ?: "")}"
    }

    /**
     * Any failure, including a network error or non-2xx status, is reported as meetings being
     * unavailable.
     */
    fun meetingsAvailable(): Boolean = try {
        call(Request.Builder().url(meetUrl("/features")).build()).optBoolean("available")
    } catch (e: Throwable) { false }

    fun meetingsMine(): List<MeetingRow> {
        val arr = call(Request.Builder().url(meetUrl("/mine")).build())
            .optJSONArray("meetings") ?: JSONArray()
        // Null started_at or ended_at stay null rather than becoming 0, and a missing title falls
        // back to "Meeting".
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            MeetingRow(
                code = o.optString("code"), title = o.optString("title", "Meeting"),
                mine = o.optBoolean("mine"), hostExt = o.optString("host_ext"),
                createdAt = o.optLong("created_at"),
                startedAt = if (o.isNull("started_at")) null else o.optLong("started_at"),
                endedAt = if (o.isNull("ended_at")) null else o.optLong("ended_at"),
                people = o.optInt("people"), link = o.optString("link")
            )
        }
    }

    fun createMeeting(title: String): MeetingRow {
        val body = JSONObject().put("title", title).toString()
            .toRequestBody("application/json".toMediaType())
        // meetUrl("/") yields "…/api/meetings/?mt=…", so the create goes to the collection root.
        val r = call(Request.Builder().url(meetUrl("/")).post(body).build())
        val o = r.getJSONObject("meeting")
        // Only code, title and link come from the reply. The rest is filled in locally: mine=true,
        // host from myExt (or "" if unknown), createdAt from the device clock and no attendees.
        return MeetingRow(
            code = o.optString("code"), title = o.optString("title", "Meeting"),
            mine = true, hostExt = myExt ?: "", createdAt = System.currentTimeMillis(),
            startedAt = null, endedAt = null, people = 0, link = o.optString("link")
        )
    }

    fun meetingSummary(code: String): MeetingSummary {
        // The meeting code is placed in the path as given, without encoding.
        val r = call(Request.Builder().url(meetUrl("/$code/summary")).build())
        val arr = r.optJSONArray("attendees") ?: JSONArray()
        val attendees = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Attendee(
                name = o.optString("name"),
                ext = if (o.isNull("ext")) null else o.optString("ext"),
                role = o.optString("role"), firstJoined = o.optLong("first_joined"),
                lastLeft = if (o.isNull("last_left")) null else o.optLong("last_left"),
                seconds = o.optInt("seconds"), stillIn = o.optBoolean("still_in")
            )
        }
        // Top-level null times map to null, and a missing duration or turned_away count reads as
        // 0.
        return MeetingSummary(
            startedAt = if (r.isNull("started_at")) null else r.optLong("started_at"),
            endedAt = if (r.isNull("ended_at")) null else r.optLong("ended_at"),
            durationSeconds = r.optInt("duration_seconds"),
            attendees = attendees, turnedAway = r.optInt("turned_away")
        )
    }

    /** Host only: ends the meeting for everyone still in it. */
    fun endMeeting(code: String) {
        // Sends a zero-length body because OkHttp requires a body for POST.
        call(Request.Builder().url(meetUrl("/$code/end")).post(ByteArray(0).toRequestBody()).build())
    }

    /** Host join URL with the `mt` token riding the URL fragment. */
    fun meetingPageUrl(code: String): String =
        "$base/meet/$code#t=${enc(token ?: "")}"

    /**
     * Every JSON write goes through sendJson, so it carries the `mt` parameter and the same error
     * handling as reads.
     */
    private fun postJson(path: String, obj: JSONObject): JSONObject =
        sendJson("POST", path, obj)

    private fun sendJson(method: String, path: String, obj: JSONObject): JSONObject {
        val body = obj.toString().toRequestBody("application/json".toMediaType())
        return call(Request.Builder().url(url(path)).method(method, body).build())
    }

    // ── Endpoints ──────────────────────────────────────────────────────────────────

    fun me(): JSONObject = getJson("/me")

    /** All contacts, with their presence. */
    fun contacts(): List<Contact> {
        // A missing presence reads as "offline", while a missing messaging_enabled reads as true.
        val arr = getJson("/contacts").optJSONArray("contacts") ?: JSONArray()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Contact(
                extension = o.optString("extension"), name = o.optString("name"),
                kind = o.optString("kind"), presence = o.optString("presence", "offline"),
                onCall = o.optBoolean("on_call"),
                messagingEnabled = o.optBoolean("messaging_enabled", true),
                isMe = o.optBoolean("is_me"),
                lastSeen = if (o.isNull("last_seen")) null else o.optLong("last_seen")
            )
        }
    }

    fun conversations(): List<Conversation> {
        val arr = getJson("/conversations").optJSONArray("conversations") ?: JSONArray()
        return (0 until arr.length()).map { convFrom(arr.getJSONObject(it)) }
    }

    /**
     * Blank strings become null so callers can tell absent fields apart. Pinned and muted arrive
     * as integers, and only 1 counts as true.
     */
    private fun convFrom(o: JSONObject) = Conversation(
        id = o.optLong("id"), type = o.optString("type"),
        title = o.optString("title").ifBlank { null },
        peer = o.optString("peer").ifBlank { null },
        lastBody = o.optString("last_body").ifBlank { null },
        lastKind = o.optString("last_kind").ifBlank { null },
        lastSender = o.optString("last_sender").ifBlank { null },
        lastAt = if (o.isNull("last_at")) null else o.optLong("last_at"),
        unread = o.optInt("unread"),
        myPinned = o.optInt("my_pinned") == 1,
        myMuted = o.optInt("my_muted") == 1,
        myRole = o.optString("my_role", "member")
    )

    fun history(convId: Long, limit: Int = 50): List<Message> {
        // Because the path already holds "?limit=", url() joins the token with "&".
        val arr = getJson("/conversations/$convId/messages?limit=$limit").optJSONArray("messages") ?: JSONArray()
        return (0 until arr.length()).map { messageFrom(arr.getJSONObject(it)) }
    }

    fun send(convId: Long, body: String?, kind: String = "text", attachmentIds: List<Long> = emptyList(),
             replyToId: Long? = null): Message {
        // When body is null, org.json's put removes the key, so the request carries no "body"
        // field.
        val payload = JSONObject().put("body", body).put("kind", kind)
            .put("attachment_ids", JSONArray(attachmentIds))
        // reply_to_id is left out entirely unless a reply target is given.
        if (replyToId != null) payload.put("reply_to_id", replyToId)
        val m = postJson("/conversations/$convId/messages", payload).getJSONObject("message")
        return messageFrom(m)
    }

    fun markRead(convId: Long, upTo: Long) { postJson("/conversations/$convId/read", JSONObject().put("up_to", upTo)) }

    fun createDirect(ext: String): Conversation {
        val p = JSONObject().put("type", "direct").put("extension", ext)
        return convFrom(postJson("/conversations", p).getJSONObject("conversation"))
    }

    fun createGroup(title: String, members: List<String>): Conversation {
        val p = JSONObject().put("type", "group").put("title", title).put("members", JSONArray(members))
        return convFrom(postJson("/conversations", p).getJSONObject("conversation"))
    }

    /** Set my presence status. */
    fun setPresence(status: String) {
        postJson("/presence", JSONObject().put("status", status))
    }

    // ── Message + group ops ─────────────────────────────────────────────────────────

    fun edit(msgId: Long, body: String): Message {
        val p = JSONObject().put("body", body)
        // Uses PUT through sendJson, and the server's edited message replaces the caller's copy.
        return messageFrom(sendJson("PUT", "/messages/$msgId", p).getJSONObject("message"))
    }

    fun delete(msgId: Long, forEveryone: Boolean) {
        // With forEveryone=false the path becomes "/messages/9?scope=me", so url() adds the token
        // after "&".
        val req = Request.Builder().url(url("/messages/$msgId" + if (forEveryone) "" else "?scope=me")).delete().build()
        call(req)
    }

    fun react(msgId: Long, emoji: String, on: Boolean) {
        postJson("/messages/$msgId/react", JSONObject().put("emoji", emoji).put("on", on))
    }

    fun details(convId: Long): Pair<List<Member>, String> {
        val d = getJson("/conversations/$convId")
        val arr = d.optJSONArray("members") ?: JSONArray()
        val members = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Member(o.optString("extension"), o.optString("name"), o.optString("role", "member"))
        }
        // The caller's own role comes from the "my" object and defaults to "member" when either
        // the object or its role is missing.
        return members to (d.optJSONObject("my")?.optString("role", "member") ?: "member")
    }

    fun addMembers(convId: Long, exts: List<String>) {
        postJson("/conversations/$convId/members", JSONObject().put("extensions", JSONArray(exts)))
    }

    fun removeMember(convId: Long, ext: String) {
        // Unlike meeting codes, the extension is URL-encoded before it goes into the path.
        call(Request.Builder().url(url("/conversations/$convId/members/${enc(ext)}")).delete().build())
    }

    fun rename(convId: Long, title: String) {
        // Rename and mute share one PATCH endpoint and differ only in which field is sent.
        sendJson("PATCH", "/conversations/$convId", JSONObject().put("title", title))
    }

    fun setMuted(convId: Long, on: Boolean) {
        sendJson("PATCH", "/conversations/$convId", JSONObject().put("muted", on))
    }

    fun leave(convId: Long) {
        postJson("/conversations/$convId/leave", JSONObject())
    }

    /**
     * Upload one file (or a recorded voice note) to be referenced by a subsequent send() via
     * its id. MUST run off the main thread. voice=true marks the upload as a voice note.
     */
    fun uploadAttachment(bytes: ByteArray, filename: String, mime: String, voice: Boolean): Attachment {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            // The "voice" form field is added only for voice notes and comes before the file part.
            if (voice) addFormDataPart("voice", "1")
            addFormDataPart("file", filename, bytes.toRequestBody(mime.toMediaType()))
        }.build()
        // The returned attachment id is what send() expects in attachmentIds.
        val j = call(Request.Builder().url(url("/attachments")).post(body).build())
            .getJSONObject("attachment")
        return Attachment(j.optLong("id"), j.optString("filename"), j.optString("mime"),
            j.optLong("size"), j.optString("kind"))
    }

    /** Tokenized download URL for an attachment (GET with the mt param). */
    fun attachmentUrl(id: Long, download: Boolean = false): String =
        "$base/api/messaging/attachments/$id?mt=${enc(token ?: "")}" + if (download) "&dl=1" else ""

    // ── Realtime (/msg Socket.IO namespace) ─────────────────────────────────────────

    private var socket: Socket? = null

    /** Connect the realtime socket; onEvent(name, dataObject) for message.created/presence/etc. */
    fun connectSocket(onEvent: (String, JSONObject) -> Unit) {
        // Without a token, no socket is opened and the call returns silently.
        val tok = token ?: return
        // A socket that is already connected is kept. One that exists but is not connected is
        // closed here and replaced by a new socket below.
        if (socket?.connected() == true) return
        // Any existing socket that is not connected is closed before its replacement is built.
        socket?.disconnect()
        // forceNew gives this socket its own connection manager, and reconnection lets it retry
        // after drops.
        val opts = IO.Options().apply {
            // Socket.IO path served by the messaging server.
            path = "/portal-socket.io/"; auth = mapOf("token" to tok); forceNew = true; reconnection = true
        }
        // When PinnedTls provides a client, both HTTP polling and WebSocket traffic use it.
        PinnedTls.socketClient(base)?.let { c ->
            opts.callFactory = c; opts.webSocketFactory = c
        }
        // If the socket cannot be built, the method returns without registering handlers or
        // changing the socket field.
        val s = runCatching { IO.socket("$base/msg", opts) }.getOrNull() ?: return
        // Only the first event argument is passed on, and only when it is a JSONObject; any other
        // payload is dropped.
        listOf("message.created", "message.updated", "message.deleted", "message.hidden",
               "message.delivered", "message.read", "read.self", "typing.started", "typing.stopped",
               "presence.changed", "conversation.created", "conversation.updated", "broadcast.created").forEach { ev ->
            s.on(ev) { args -> (args.getOrNull(0) as? JSONObject)?.let { d -> onEvent(ev, d) } }
        }
        // Reports a synthetic "socket.connected" event with an empty object each time the connect
        // event fires.
        s.on(Socket.EVENT_CONNECT) { onEvent("socket.connected", JSONObject()) }
        // Stored before connect() so that disconnect() and emit() can reach it while the
        // connection is still being set up.
        socket = s
        s.connect()
    }

    /**
     * Does nothing when no socket has been opened.
     */
    fun emit(event: String, payload: JSONObject) { socket?.emit(event, payload) }

    /**
     * Clearing the field makes the next connectSocket build a fresh socket.
     */
    fun disconnect() { socket?.disconnect(); socket = null }
}
