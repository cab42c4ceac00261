package com.obrilix.softphone.messaging

import io.socket.client.IO
import io.socket.client.Socket
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

/** Another extension (or another device of 101) acting through stubs/server's messaging API with its own token. */
internal class StubUser(val ext: String, password: String) {
    private val http = OkHttpClient()
    private val base = "https://sip.provider.example/api/messaging"
    val token: String = request("POST", "$base/dialer-token", JSONObject().put("username", ext).put("password", password)).getString("msgToken")

    private fun request(method: String, url: String, body: JSONObject?): JSONObject {
        val rb = body?.toString()?.toRequestBody("application/json".toMediaType())
        http.newCall(Request.Builder().url(url).method(method, rb).build()).execute().use { r ->
            val j = JSONObject(r.body!!.string())
            check(r.isSuccessful) { "$method $url: $j" }
            return j
        }
    }

    fun call(method: String, path: String, body: JSONObject? = null): JSONObject =
        request(method, "$base$path${if ("?" in path) "&" else "?"}mt=$token", body)

    fun conversations(): List<JSONObject> = call("GET", "/conversations").getJSONArray("conversations").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    fun direct(peer: String): Long = call("POST", "/conversations", JSONObject().put("type", "direct").put("extension", peer)).getJSONObject("conversation").getLong("id")
    fun group(title: String, vararg members: String): Long =
        call("POST", "/conversations", JSONObject().put("type", "group").put("title", title).put("members", JSONArray(members.toList()))).getJSONObject("conversation").getLong("id")
    fun send(conv: Long, body: String): Long = call("POST", "/conversations/$conv/messages", JSONObject().put("body", body)).getJSONObject("message").getLong("id")
    fun messages(conv: Long): List<JSONObject> = call("GET", "/conversations/$conv/messages").getJSONArray("messages").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    fun presenceOf(ext: String): String = call("GET", "/contacts").getJSONArray("contacts").let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("extension") == ext }.getString("presence")
    }

    /** This user's socket on /msg; every event it gets lands in [events]. */
    val events = CopyOnWriteArrayList<Pair<String, JSONObject>>()
    fun connect(): Socket = IO.socket("https://sip.provider.example/msg", IO.Options().apply {
        path = "/portal-socket.io/"; auth = mapOf("token" to token); forceNew = true
    }).also { s ->
        s.onAnyIncoming { a -> (a.getOrNull(1) as? JSONObject)?.let { events += a[0] as String to it } }
        s.connect()
    }
}
