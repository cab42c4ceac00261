package com.obrilix.softphone.ui

/**
 * A null content type lets Compose reuse any row for any other.
 */
class DirectoryPageDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        // The default contentType: null for every entry
        return null
    }
}
