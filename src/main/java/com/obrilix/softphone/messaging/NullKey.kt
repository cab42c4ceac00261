package com.obrilix.softphone.messaging

internal object NullKey : (Any?) -> Nothing? {
    /**
     * Returns null for every item, whatever its value or nullness.
     */
    override fun invoke(item: Any?): Nothing? = null
}
