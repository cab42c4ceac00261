/*
 * A content type function that ignores its argument and always returns null.
 */
package com.obrilix.softphone.messaging

internal object AddMemberNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
