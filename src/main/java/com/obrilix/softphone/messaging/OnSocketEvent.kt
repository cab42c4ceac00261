/*
 * Turns realtime socket events into updates of the view model's observable state by replacing the
 * message, contact and typing values with new lists. Each event is handled in its own coroutine on
 * the view model scope.
 */
package com.obrilix.softphone.messaging

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

fun MessagingViewModel.onSocketEvent(ev: String, data: JSONObject) {
    viewModelScope.launch {
        when (ev) {
            "socket.connected" -> { refreshConversations(); refreshContacts(); if (activeConv.value != null) reloadActive() }
            "message.delivered", "message.read" -> {
                // Receipts only matter for the open conversation, and they reload it whole rather
                // than patching single messages.
                val ac = activeConv.value ?: return@launch
                if (data.optLong("conversation_id") == ac.id) reloadActive()
            }
            "read.self" -> refreshConversations()
            "presence.changed" -> {
                val ext = data.optString("extension"); val status = data.optString("status")
                // A last_seen that is absent or JSON null becomes null, so the contact keeps its
                // existing value instead of getting 0.
                val seen = if (data.isNull("last_seen")) null else data.optLong("last_seen")
                // A blank status keeps the current presence, so an event carrying only last_seen
                // changes just that field.
                contacts.value = contacts.value.map { when (it.extension) { ext -> it.copy(presence = status.ifBlank { it.presence }, lastSeen = seen ?: it.lastSeen); else -> it } }
            }
            "message.updated" -> {
                // A full message object replaces the matching entry; failing that, a
                // reactions-only payload swaps in just the reactions of the message with that id.
                val mo = data.optJSONObject("message")
                if (mo != null) {
                    val m = messageFrom(mo)
                    messages.value = messages.value.map { if (it.id == m.id) m else it }
                    refreshConversations()
                } else if (data.has("reactions")) {
                    val id = data.optLong("id"); val rs = reactionsFrom(data.optJSONArray("reactions"))
                    messages.value = messages.value.map { if (it.id == id) it.copy(reactions = rs) else it }
                }
            }
            "message.hidden" -> { val id = data.optLong("id"); messages.value = messages.value.filter { it.id != id } }
            "conversation.updated" -> {
                // A removal closes the conversation only if it is the open one, and the refresh
                // still runs afterwards.
                if (data.optBoolean("removed") && activeConv.value?.id == data.optLong("id")) closeConversation()
                refreshConversations(); if (activeConv.value != null) loadDetails()
            }
            "typing.started" -> {
                if (activeConv.value?.id == data.optLong("conversation_id")) {
                    val ext = data.optString("extension")
                    typingFrom.value = ext
                    // the indicator clears itself unless a newer typing event replaced it
                    launch { delay(3000); if (typingFrom.value == ext) typingFrom.value = null }
                }
            }
            "typing.stopped" -> typingFrom.value = null
            "message.created" -> {
                val mo = data.optJSONObject("message") ?: return@launch
                val m = messageFrom(mo)
                val ac = activeConv.value
                val inChat = ac != null && m.conversationId == ac.id
                val convMuted = conversations.value.firstOrNull { it.id == m.conversationId }?.myMuted == true
                // The sound plays only for another member's non-system message in a conversation
                // that is neither open nor muted by this user.
                if (m.sender != myExt.value && m.kind != "system" && !inChat && !convMuted) blip()
                if (ac != null && inChat) {
                    // The id check prevents a duplicate when send() has already added the same
                    // message.
                    if (messages.value.none { it.id == m.id }) messages.value = messages.value + m
                    if (m.sender != myExt.value) {
                        // A message from someone else in the open chat is acknowledged as
                        // delivered and marked read straight away, and markRead failures are
                        // ignored.
                        client.emit("delivered", JSONObject().put("message_ids", JSONArray(listOf(m.id))))
                        viewModelScope.launch(Dispatchers.IO) { runCatching { client.markRead(ac.id, m.id) } }
                    }
                } else if (m.sender != myExt.value) {
                    client.emit("delivered", JSONObject().put("message_ids", JSONArray(listOf(m.id))))
                }
                refreshConversations()
            }
            "message.deleted" -> {
                val id = data.optLong("id")
                // Deleted messages stay in the list as tombstones with their content cleared and
                // deletedAt set from the local clock, whereas hidden messages are removed.
                messages.value = messages.value.map { if (it.id == id) it.copy(body = "", deletedAt = System.currentTimeMillis(), attachments = emptyList(), reactions = emptyList()) else it }
                refreshConversations()
            }
            "conversation.created" -> refreshConversations()
        }
    }
}
