package com.obrilix.softphone.ui

/**
 * A null content type lets Compose reuse any row for any other.
 */
class RecentsPageDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        // 默认的 contentType：任何条目都返回 null
        return null
    }
}
