package com.obrilix.softphone.messaging

/** LazyColumn key of a thread row, built from its index and message. */
class ThreadItemKey(
    private val key: Function2<Int, Message, Any>,
    private val items: List<Message>,
) : Function1<Int, Any> {
    /**
     * The key may depend on both the position and the message.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
