/*
 * Turns a per-item content type function into an index lookup, so invoke(2) returns
 * contentType(items[2]).
 */
package com.obrilix.softphone.messaging

internal class AddMemberItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
