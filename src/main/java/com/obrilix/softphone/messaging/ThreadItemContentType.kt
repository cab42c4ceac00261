/*
 * Gives null for every index; reading items[index] first still throws when the index is out of
 * range.
 */
package com.obrilix.softphone.messaging

class ThreadItemContentType(
    private val items: List<Message>,
) : Function1<Int, Nothing?> {
    override fun invoke(index: Int): Nothing? {
        items[index]
        return null
    }
}
