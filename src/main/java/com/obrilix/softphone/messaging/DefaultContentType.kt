/*
 * A content-type callback that returns null for every item, whatever its value.
 */
package com.obrilix.softphone.messaging

internal object DefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
