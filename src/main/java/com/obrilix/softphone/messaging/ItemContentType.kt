/*
 * Maps a list index to its item's content type, so invoke(0) returns contentType(items[0]).
 */
package com.obrilix.softphone.messaging

internal class ItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
