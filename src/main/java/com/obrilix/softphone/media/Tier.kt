/*
 * Entry order is the quality scale: all four helpers work on ordinal, and better()/worse() stop at
 * EXCELLENT and CRITICAL instead of wrapping around.
 */
package com.obrilix.softphone.media

/** Quality tier, ordered best to worst. */
enum class Tier(val label: String) {
    EXCELLENT("Excellent"),
    GOOD("Good"),
    MODERATE("Moderate"),
    POOR("Poor"),
    CRITICAL("Critical");

    fun better(): Tier = if (ordinal == 0) this else entries[ordinal - 1]
    fun worse(): Tier = if (ordinal == entries.size - 1) this else entries[ordinal + 1]
    fun isWorseThan(o: Tier) = ordinal > o.ordinal
    fun isBetterThan(o: Tier) = ordinal < o.ordinal
}
