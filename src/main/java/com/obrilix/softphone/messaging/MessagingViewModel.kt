/*
 * Keeps the chat screen's live state in observable flows: sign-in status, the conversation list
 * with its unread total, the open conversation's messages, its members and the user's meetings.
 * Each public action updates local flags at once, calls MessagingClient on the IO dispatcher and
 * then refreshes the affected flows. boot must run first, because it fetches the token, profile,
 * contacts and conversations and opens the socket. Incoming socket events either patch flows in
 * place (presence, typing) or trigger a debounced reload of the open conversation.
 */
package com.obrilix.softphone.messaging

import android.app.Application
import android.media.AudioManager
import android.media.ToneGenerator
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Holds live chat state.
 */
class MessagingViewModel(app: Application) : AndroidViewModel(app) {

    internal val client = MessagingClient(app)

    /**
     * Set to true when boot finishes, even if there is no extension or chat is switched off, so
     * the UI can stop waiting.
     */
    val ready = MutableStateFlow(false)             // boot finished
    val enabled = MutableStateFlow(true)            // per-user setting
    val myExt = MutableStateFlow<String?>(null)

    val conversations = MutableStateFlow<List<Conversation>>(emptyList())
    val contacts = MutableStateFlow<List<Contact>>(emptyList())
    val unreadTotal = MutableStateFlow(0)

    val activeConv = MutableStateFlow<Conversation?>(null)
    val messages = MutableStateFlow<List<Message>>(emptyList())
    val typingFrom = MutableStateFlow<String?>(null)
    val replyTo = MutableStateFlow<Message?>(null)
    val editing = MutableStateFlow<Message?>(null)

    val members = MutableStateFlow<List<Member>>(emptyList())
    val myRole = MutableStateFlow("member")

    val error = MutableStateFlow<String?>(null)

    // ---------------- meetings ----------------
    val meetingsAvailable = MutableStateFlow<Boolean?>(null)   // null = unknown
    val meetings = MutableStateFlow<List<MeetingRow>>(emptyList())
    val meetingSummary = MutableStateFlow<Pair<String, MeetingSummary>?>(null) // code -> summary

    fun refreshMeetings() = viewModelScope.launch(Dispatchers.IO) {
        if (client.token == null) return@launch
        // Availability is asked for again on each refresh until it has come back true; once true,
        // it is never rechecked.
        if (meetingsAvailable.value != true) {
            meetingsAvailable.value = client.meetingsAvailable()
        }
        if (meetingsAvailable.value == true) {
            runCatching { client.meetingsMine() }.getOrNull()?.let { meetings.value = it }
        }
    }

    fun createMeeting(title: String, onDone: (MeetingRow) -> Unit) = io {
        val m = client.createMeeting(title)
        refreshMeetings()
        withContext(Dispatchers.Main) { createMeetingDone(onDone, m) }
    }

    fun endMeeting(code: String) = io {
        client.endMeeting(code)
        refreshMeetings()
    }

    /**
     * Works as a toggle: a second call with the same code clears the summary, and a different code
     * replaces it once its fetch completes.
     */
    fun toggleSummary(code: String) {
        val cur = meetingSummary.value
        if (cur?.first == code) { meetingSummary.value = null; return }
        io { meetingSummary.value = code to client.meetingSummary(code) }
    }

    fun meetingPageUrl(code: String) = client.meetingPageUrl(code)
    fun attachmentUrl(id: Long, dl: Boolean = false) = client.attachmentUrl(id, dl)

    /**
     * Time of the last "typing on" emit, used to throttle emitTyping. It is reset to 0 when typing
     * stops.
     */
    private var lastTypingAt = 0L

    private var tone: ToneGenerator? = null
    private var booted = false

    // Runs on IO; a failure is reported through [error].
    private fun io(block: suspend () -> Unit) = viewModelScope.launch(Dispatchers.IO) {
        // Only Exception is caught, so coroutine cancellation still propagates; the message of any
        // failure is placed in error.
        try { block() } catch (e: Exception) { error.value = e.message }
    }

    // ---------------- bootstrap ----------------

    fun boot() {
        // The flag is set before the coroutine starts, so repeated calls do nothing while a boot
        // is in progress.
        if (booted) return
        booted = true
        viewModelScope.launch(Dispatchers.IO) {
            val token = runCatching { client.ensureToken() }.getOrNull()
            if (token == null) {
                // Without a token there is no /me to tell, so the tab says the same as for no extension.
                withContext(Dispatchers.Main) { error.value = "Sign in on the Calling tab for chat."; MessagingGate.onTokenMissing?.invoke() }
                // The flag is cleared so that a later boot call can retry once a token exists.
                booted = false; return@launch
            }
            val me = runCatching { client.me() }.getOrNull()
            val ext = me?.optString("extension")?.takeIf { it.isNotBlank() }
            val settings = me?.optJSONObject("settings")
            // A missing settings object or enabled field counts as enabled.
            val on = settings?.optBoolean("enabled", true) ?: true
            myExt.value = ext
            withContext(Dispatchers.Main) {
                enabled.value = on
                if (ext == null) error.value = "Sign in on the Calling tab for chat."
                else if (!on) error.value = "Chat is switched off."
            }
            // Contacts, conversations and the socket are loaded only for a user who has an
            // extension and has chat enabled.
            if (ext != null && on) {
                refreshContacts()
                refreshConversations()
                client.connectSocket { ev, d -> onSocketEvent(ev, d) }
            }
            withContext(Dispatchers.Main) { ready.value = true }
        }
    }

    fun refreshContacts() = viewModelScope.launch(Dispatchers.IO) {
        runCatching { client.contacts() }.getOrNull()?.let { contacts.value = it }
    }

    fun refreshConversations() = viewModelScope.launch(Dispatchers.IO) {
        val list = runCatching { client.conversations() }.getOrNull() ?: return@launch
        conversations.value = list
        // Muted conversations are left out of the total: unread counts of 3 (muted), 2 and 4 give
        // 6.
        unreadTotal.value = list.filter { !it.myMuted }.sumOf { it.unread }
        // refresh the open one's peer info
        activeConv.value?.let { open ->
            list.find { it.id == open.id }?.let { activeConv.value = it.copy(peer = it.peer ?: open.peer) }
        }
    }

    // ---------------- conversation ----------------

    fun openConversation(conv: Conversation) {
        // The open conversation is reset before history arrives, so stale reply, edit and typing
        // state from the previous chat cannot leak into this one.
        activeConv.value = conv
        typingFrom.value = null
        replyTo.value = null
        editing.value = null
        messages.value = emptyList()
        viewModelScope.launch(Dispatchers.IO) {
            val hist = runCatching { client.history(conv.id, 60) }.getOrNull() ?: emptyList()
            // Drops the result if the user switched conversations while the request was running.
            if (activeConv.value?.id != conv.id) return@launch
            messages.value = hist
            hist.lastOrNull()?.let {
                // Marks everything up to the newest loaded message as read, then refreshes so the
                // unread badges drop.
                runCatching { client.markRead(conv.id, it.id) }
                refreshConversations()
            }
        }
    }

    fun closeConversation() {
        activeConv.value = null
        messages.value = emptyList()
        replyTo.value = null
        editing.value = null
    }

    private var reloadJob: Job? = null
    internal fun reloadActive() {
        // Cancelling the pending job collapses a burst of events arriving within 350 ms into a
        // single history fetch.
        reloadJob?.cancel()
        reloadJob = viewModelScope.launch(Dispatchers.IO) {
            delay(350)  // debounce
            val open = activeConv.value ?: return@launch
            val fresh = runCatching { client.history(open.id, 60) }.getOrNull() ?: return@launch
            if (activeConv.value?.id != open.id) return@launch
            // Fresh history replaces everything from its oldest id upward, and older pages stay.
            // With ids 1..100 shown and 41..100 fetched, 1..40 are kept. An empty fetch gives
            // Long.MAX_VALUE, which keeps the whole list.
            val oldest = fresh.firstOrNull()?.id ?: Long.MAX_VALUE
            messages.value = messages.value.filter { it.id < oldest } + fresh   // keep older messages
        }
    }

    fun sendText(body: String) = send(body, "text", emptyList())

    fun send(body: String, kind: String, attachmentIds: List<Long>) {
        val conv = activeConv.value ?: return
        val edit = editing.value
        val reply = replyTo.value
        // The draft state is cleared before the network call so the composer resets at once; the
        // captured values still drive the request.
        editing.value = null; replyTo.value = null
        io {
            val msg = runCatching {
                when {
                    // Editing takes precedence over replying, and a blank body is sent as null.
                    edit != null -> client.edit(edit.id, body)
                    else -> client.send(conv.id, body.ifBlank { null }, kind = kind,
                        attachmentIds = attachmentIds, replyToId = reply?.id)
                }
            }.getOrElse { error.value = it.message; return@io }
            withContext(Dispatchers.Main) {
                // A zero id or an id already in the list is not appended, so a message that a
                // reload has already added is not shown twice.
                if (msg.id != 0L && messages.value.none { it.id == msg.id }) messages.value = messages.value + msg
            }
        }
    }

    // ---------------- attachments ----------------

    fun uploadThen(bytes: ByteArray, filename: String, mime: String, voice: Boolean, onDone: (Attachment?) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            val a = try {
                client.uploadAttachment(bytes, filename, mime, voice)
            } catch (e: Exception) {
                // The filename is put in front of the error so the user can tell which upload
                // failed; onDone still runs, with null.
                error.value = "$filename: ${e.message}"
                null
            }
            withContext(Dispatchers.Main) { onDone(a) }
        }
    }

    // ---------------- create chats ----------------

    fun startDirect(ext: String, onOpen: (Conversation) -> Unit) = io {
        // The created conversation is given the extension as its peer so the chat can show who it
        // is with before the list refresh.
        val full = client.createDirect(ext).copy(peer = ext)
        refreshConversations()
        withContext(Dispatchers.Main) { onOpen(full) }
    }

    fun createGroup(title: String, exts: List<String>, onOpen: (Conversation) -> Unit) = io {
        val c = client.createGroup(title, exts)
        refreshConversations()
        withContext(Dispatchers.Main) { onOpen(c) }
    }

    // ---------------- presence & typing ----------------

    fun setPresence(status: String) = viewModelScope.launch(Dispatchers.IO) {
        runCatching { client.setPresence(status) }
    }

    fun emitTyping(on: Boolean) {
        val conv = activeConv.value ?: return
        val now = System.currentTimeMillis()
        // Throttles "typing on" to at most one emit per 2500 ms: emits at 1000 and then at 3000
        // send only the first, while one at 3600 is sent. "Off" is always sent.
        if (on && now - lastTypingAt < 2500) return
        lastTypingAt = if (on) now else 0L
        client.emit("typing", JSONObject().put("conversation_id", conv.id).put("on", on))
    }

    // ---------------- reactions / edit / delete ----------------

    fun react(m: Message, emoji: String) {
        // The call toggles: if this user already reacted with this emoji, it sends false to remove
        // the reaction.
        val mine = m.reactions.any { it.extension == myExt.value && it.emoji == emoji }
        io { client.react(m.id, emoji, !mine) }
    }

    fun delete(m: Message, forEveryone: Boolean) = io {
        client.delete(m.id, forEveryone)
        // The local list is pruned only for a delete-for-me.
        if (!forEveryone) messages.value = messages.value.filterNot { it.id == m.id }
    }

    // ---------------- details ----------------

    fun loadDetails() {
        val conv = activeConv.value ?: return
        io {
            val (mem, role) = client.details(conv.id)
            // These feed the details screen. addMember and removeMember call loadDetails again so
            // the list reflects the change.
            members.value = mem; myRole.value = role
        }
    }

    fun addMember(ext: String) {
        val conv = activeConv.value ?: return
        io { client.addMembers(conv.id, listOf(ext)); loadDetails() }
    }

    fun removeMember(ext: String) {
        val conv = activeConv.value ?: return
        io { client.removeMember(conv.id, ext); loadDetails() }
    }

    fun rename(title: String) {
        val conv = activeConv.value ?: return
        io { client.rename(conv.id, title); refreshConversations() }
    }

    fun setMuted(on: Boolean) {
        val conv = activeConv.value ?: return
        io { client.setMuted(conv.id, on); refreshConversations() }
    }

    fun leave(onDone: () -> Unit) {
        val conv = activeConv.value ?: return
        io {
            client.leave(conv.id)
            refreshConversations()
            // The chat is closed on the main thread only after the list refresh has been launched,
            // and then the caller is notified.
            withContext(Dispatchers.Main) { closeConversation(); onDone() }
        }
    }

    // ---------------- socket events ----------------

    private fun onSocket(ev: String, d: JSONObject) = viewModelScope.launch(Dispatchers.Main) {
        when (ev) {
            "message.new" -> {
                val convId = d.optLong("conversation_id")
                // New messages in the open chat reload its history; any other chat only needs the
                // list refreshed.
                if (activeConv.value?.id == convId) reloadActive()
                else refreshConversations()      // other chats just bump the unread badge
            }
            "message.edited", "message.deleted" -> reloadActive()
            "reaction.changed" -> reloadActive()
            "presence.changed" -> {
                val ext = d.optString("extension"); val p = d.optString("presence")
                contacts.value = contacts.value.map { if (it.extension == ext) it.copy(presence = p) else it }
            }
            "presence.snapshot" -> {
                val map = d.optJSONObject("presence")
                // A snapshot extension that is missing or blank keeps the contact's current
                // presence.
                if (map != null) contacts.value = contacts.value.map { c ->
                    c.copy(presence = map.optString(c.extension, c.presence).ifBlank { c.presence })
                }
            }
            "typing" -> {
                // Typing signals for other conversations, or echoes of this user's own typing, are
                // ignored.
                if (d.optLong("conversation_id") == activeConv.value?.id && d.optString("extension") != myExt.value) {
                    typingFrom.value = if (d.optBoolean("on")) d.optString("extension") else null
                }
            }
            "added_to_group" -> refreshConversations()
            "pbx.missed" -> blip()
        }
    }

    /**
     * The tone generator is created lazily on first use and reused afterwards; runCatching
     * swallows any failure to create it or play the tone.
     */
    internal fun blip() {
        runCatching {
            if (tone == null) tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)
            tone?.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
        }
    }

    // ---------------- helpers ----------------

    fun nameFor(ext: String?): String =
        if (ext == null) "?" else contacts.value.find { c -> c.extension == ext }?.name ?: ext

    fun contactFor(ext: String?): Contact? = contacts.value.find { it.extension == ext }

    /**
     * An unknown contact or a null extension is shown as "offline".
     */
    fun presenceFor(ext: String?): String = contactFor(ext)?.presence ?: "offline"

    override fun onCleared() {
        super.onCleared()
        // Disconnecting and releasing the tone here frees the socket and audio resource when the
        // ViewModel is destroyed.
        client.disconnect()
        tone?.release()
    }
}
