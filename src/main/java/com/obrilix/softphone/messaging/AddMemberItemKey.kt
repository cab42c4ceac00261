/*
 * Turns a per-item key function into an index lookup; an out-of-range index throws.
 */
package com.obrilix.softphone.messaging

internal class AddMemberItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
