package com.obrilix.softphone

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Reads the company directory from the `/api/dialer-directory` API.
 */
class DirectoryClient {
    private val http = PinnedTls.Factory(
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .build(),
    )

    /**
     * Display name for an extension, or null if unknown (or on any network
     * error). Cached per (base URL, extension).
     */
    fun resolve(baseUrl: String, ext: String): String? {
        // The base URL is part of the key, so one extension on two servers caches separately.
        // Trimming makes " 12" and "12" share an entry.
        val key = "$baseUrl|${ext.trim()}"
        if (ext.trim().isEmpty()) return null
        // Uses `in` rather than a null check because misses are stored as null values. The
        // `return` leaves resolve, which works because directoryLock is inline.
        directoryLock { if (key in nameCache) return nameCache[key] }
        // The fetch runs outside the lock, so concurrent calls for one key may both fetch. The
        // last write wins.
        val name = try {
            val req = Request.Builder()
                .url("$baseUrl/api/dialer-directory/resolve?ext=${URLEncoder.encode(ext.trim(), "UTF-8")}")
                .get().build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                val body = resp.body?.string() ?: return@use null
                // A blank or absent name is treated as unknown, and malformed JSON ends in the
                // catch below.
                JSONObject(body).optString("name", "").ifBlank { null }
            }
        } catch (_: Exception) {
            null
        }
        // Misses and failures (null) are cached as well.
        directoryLock { nameCache[key] = name }
        return name
    }

    private val nameCache = HashMap<String, String?>()

    /**
     * Search extensions by name/number. Blank query returns the directory.
     * Throws on network error so the screen can show it.
     */
    fun search(baseUrl: String, query: String, limit: Int = 50): List<DirectoryEntry> {
        // A blank query leaves out `q`, so only the limit is sent.
        val q = if (query.isBlank()) "" else "&q=" + URLEncoder.encode(query.trim(), "UTF-8")
        val req = Request.Builder()
            .url("$baseUrl/api/dialer-directory/?limit=$limit$q")
            .get().build()
        return http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return@use emptyList()
            val body = resp.body?.string() ?: return@use emptyList()
            val arr = JSONObject(body).optJSONArray("extensions") ?: return@use emptyList()
            buildList(arr.length()) {
                for (i in 0 until arr.length()) {
                    // Non-object items and entries without an extension are skipped.
                    val o = arr.optJSONObject(i) ?: continue
                    val ext = o.optString("extension")
                    if (ext.isBlank()) continue
                    val presence = o.optString("presence", "")
                    add(
                        DirectoryEntry(
                            extension = ext,
                            name = o.optString("name", ext),
                            type = o.optString("type", "sip"),
                            // Without `online`, derive it from presence.
                            online = o.optBoolean("online", presence.isNotEmpty() && presence != "offline"),
                            presence = presence,
                        ),
                    )
                }
            }
        }
    }

    private inline fun directoryLock(block: () -> Unit) {
        synchronized(nameCache) { block() }
    }
}
