/*
 * Maps a list index to the contentType lambda's result for the item at that index.
 */
package com.obrilix.softphone.ui

class DirectoryPageContentTypeProvider(
    private val contentType: ((Any) -> Any?),
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
