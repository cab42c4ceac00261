/*
 * Turns a per-contact key function into a lookup by index into items.
 */
package com.obrilix.softphone.messaging

class NewGroupItemKey(
    private val key: Function1<Contact, Any>,
    private val items: List<Contact>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
