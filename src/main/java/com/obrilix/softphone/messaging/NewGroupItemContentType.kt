/*
 * Turns a per-contact content-type function into a lookup by index into items.
 */
package com.obrilix.softphone.messaging

class NewGroupItemContentType(
    private val contentType: Function1<Contact, Any?>,
    private val items: List<Contact>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
