/*
 * Maps an index to the key of the conversation at that position.
 */
package com.obrilix.softphone.messaging

class ConversationListKeyAt(
    internal val key: Function1<Conversation, Any>,
    internal val items: List<Conversation>
) : Function1<Int, Any> {
    override fun invoke(index: Int) = key(items[index])
}
