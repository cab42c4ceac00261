package com.obrilix.softphone.ui

data class GroupParticipant(
    val id: String,
    val number: String,
    val name: String,
    val role: String,
    val state: String,
    val reason: String = "",
    val muted: Boolean = false,
    val me: Boolean = false,
    /** Whether this participant is currently talking. */
    val talking: Boolean = false,
    /** This participant is sending video. */
    val video: Boolean = false,
) {
    /**
     * Blank includes whitespace-only, so a name of spaces falls back to the number, then
     * "Unknown".
     */
    val label: String get() = name.ifBlank { number.ifBlank { "Unknown" } }
}
