/*
 * Reports a null content type for any item, ignoring its value.
 */
package com.obrilix.softphone.messaging

object ConversationListNullContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?) = null
}
