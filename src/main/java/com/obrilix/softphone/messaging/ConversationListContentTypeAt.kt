/*
 * Turns a list index into that conversation's content type via contentType(items[index]).
 */
package com.obrilix.softphone.messaging

class ConversationListContentTypeAt(
    internal val contentType: Function1<Conversation, Any?>,
    internal val items: List<Conversation>
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
