/*
 * A content type function that ignores its item and always returns null.
 */
package com.obrilix.softphone.messaging

internal object NewChatNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
