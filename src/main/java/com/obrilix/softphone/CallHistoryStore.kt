/*
 * Keeps a log of recent calls as one JSON array string under a single preferences key. It is
 * encrypted when the Android keystore works and written to a separate plain private file
 * otherwise. Each record call reads the whole array, appends one entry, trims it to 50 and writes
 * it back. list rebuilds entries newest first, and clear drops the key. All reads go through read,
 * which turns missing or unparsable data into an empty array.
 */
package com.obrilix.softphone

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import org.json.JSONArray
import org.json.JSONObject

/**
 * Local "last calls" log. Stored via EncryptedSharedPreferences on the device,
 * with plain shared preferences as a fallback.
 */
class CallHistoryStore(context: Context) {
    enum class Direction { Outgoing, Incoming, Missed }

    data class Entry(
        val party: String,
        /** Dial-able number; when blank, the party itself is dialed. */
        val number: String = "",
        val direction: Direction,
        val startedAt: Long,
        val durationMs: Long,
        /** How the call ended. */
        val ended: String,
    ) {
        val dialTarget: String get() = if (number.isBlank()) party else number
    }

    /**
     * The fallback uses a different file name, so entries saved while encryption worked are not
     * visible through the fallback.
     */
    private val prefs: SharedPreferences = try {
        val key = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context, "softphone_history", key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    } catch (_: Exception) {
        // Keystore unusable → plain prefs, never crash.
        context.getSharedPreferences("softphone_history_fallback", Context.MODE_PRIVATE)
    }

    fun record(entry: Entry) {
        val arr = read()
        arr.put(
            JSONObject().apply {
                put("party", entry.party)
                put("number", entry.number)
                put("direction", entry.direction.name)
                put("startedAt", entry.startedAt)
                put("durationMs", entry.durationMs)
                put("ended", entry.ended)
            }
        )
        // Keep the newest 50.
        while (arr.length() > 50) arr.remove(0)
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // an immediate list already sees the new entry.
        prefs.edit().putString(KEY, arr.toString()).apply()
    }

    fun list(): List<Entry> {
        val arr = read()
        // Walking from the last index down to 0 returns the newest entry first, and any element
        // that is not a JSON object is skipped.
        return (arr.length() - 1 downTo 0).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // Missing fields become "" or 0, and an unrecognised direction name becomes Outgoing
            // instead of throwing.
            Entry(
                party = o.optString("party"),
                number = o.optString("number"),
                direction = runCatching { Direction.valueOf(o.optString("direction", "Outgoing")) }
                    .getOrDefault(Direction.Outgoing),
                startedAt = o.optLong("startedAt"),
                durationMs = o.optLong("durationMs"),
                ended = o.optString("ended"),
            )
        }
    }

    fun clear() {
        prefs.edit().remove(KEY).apply()
    }

    private fun read(): JSONArray = try {
        // An absent key parses as an empty array; corrupt text is caught below, so the next record
        // overwrites it with a fresh array.
        JSONArray(prefs.getString(KEY, "[]") ?: "[]")
    } catch (_: Exception) {
        JSONArray()
    }

    companion object {
        private const val KEY = "entries"
    }
}
