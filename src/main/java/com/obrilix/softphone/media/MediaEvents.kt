package com.obrilix.softphone.media

import android.util.Log

/**
 * Bounded in-memory log of MEDIA EVENTS, keeping at most [max] entries.
 * Each entry is also mirrored to logcat; [all] returns the newest first.
 */
class MediaEvents(private val max: Int = 80) {
    data class Event(val atMs: Long, val text: String)

    private val list = ArrayDeque<Event>()

    @Synchronized
    fun add(text: String) {
        list.addLast(Event(System.currentTimeMillis(), text))
        /**
         * Oldest entries drop first; with max = 80, the 81st add evicts the earliest.
         */
        while (list.size > max) list.removeFirst()
        Log.i("InterconnectSoftphone", "[MEDIA] $text")
    }

    @Synchronized
    fun all(): List<Event> = list.toList().asReversed()
}
