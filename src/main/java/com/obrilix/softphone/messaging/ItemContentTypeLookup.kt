/*
 * Maps an index to the content type of the item there; an out-of-range index throws.
 */
package com.obrilix.softphone.messaging

internal class ItemContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
