/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.obrilix.softphone.messaging

object NewGroupNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
