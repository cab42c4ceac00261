package com.obrilix.softphone.messaging

internal object NullKey2 : (Any?) -> Nothing? {
    /**
     * Yields null for any item, including a null one.
     */
    override fun invoke(item: Any?): Nothing? = null
}
