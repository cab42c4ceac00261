/*
 * Turns JSON into Message values. messageFrom reads each field with opt getters, so a missing key
 * gives 0, empty string or false instead of throwing. reactionsFrom parses a reaction array on its
 * own.
 */
package com.obrilix.softphone.messaging

import org.json.JSONArray
import org.json.JSONObject

/** Parse one message JSON object. */
fun messageFrom(o: JSONObject): Message {
    // A missing or non-array value becomes an empty array, so the attachment list is empty.
    val atts = o.optJSONArray("attachments") ?: JSONArray()
    // getJSONObject throws if an element is not an object, so one bad entry fails the whole
    // message.
    val attachments = (0 until atts.length()).map { i ->
        atts.getJSONObject(i).let {
            Attachment(
                it.optLong("id"), it.optString("filename"), it.optString("mime"),
                it.optLong("size"), it.optString("kind")
            )
        }
    }
    val reacts = o.optJSONArray("reactions") ?: JSONArray()
    val reactions = (0 until reacts.length()).map { i ->
        reacts.getJSONObject(i).let {
            Reaction(it.optString("extension"), it.optString("emoji"))
        }
    }
    // replyTo is built only when reply_to is an object.
    val rt = o.optJSONObject("reply_to")
    // isNull is true for both a missing key and JSON null, so either gives a null editedAt,
    // deletedAt or meta.
    return Message(
        id = o.optLong("id"),
        conversationId = o.optLong("conversation_id"),
        sender = o.optString("sender"),
        kind = o.optString("kind"),
        body = o.optString("body"),
        createdAt = o.optLong("created_at"),
        editedAt = if (o.isNull("edited_at")) null else o.optLong("edited_at"),
        deletedAt = if (o.isNull("deleted_at")) null else o.optLong("deleted_at"),
        deliveredAll = o.optBoolean("delivered_all"),
        readAll = o.optBoolean("read_all"),
        attachments = attachments,
        meta = if (o.isNull("meta")) null else o.optString("meta"),
        reactions = reactions,
        replyTo = if (rt != null) ReplyRef(
            rt.optLong("id"), rt.optString("sender"), rt.optString("body"),
        ) else null,
    )
}

internal fun reactionsFrom(arr: JSONArray?): List<Reaction> {
    // A null array gives an empty list.
    if (arr == null) return emptyList()
    return (0 until arr.length()).map { i ->
        arr.getJSONObject(i).let {
            Reaction(it.optString("extension"), it.optString("emoji"))
        }
    }
}
