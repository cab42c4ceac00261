/*
 * Robolectric UI tests for the chat tab as extension 101. They cover booting from a stored
 * account, the conversation list and its unread badge, and the thread and its message actions.
 * They also cover attachments and voice notes, live socket updates, typing, and calling from a
 * chat. The stub users `bob` and `carol` from ChatTabTest set up conversations and messages on the
 * server. The tests then check both the app's view model and what those users read back, so each
 * action is confirmed end to end. Message texts carry the run suffix `n`, so messages from earlier
 * runs on the same server never match.
 */
package com.obrilix.softphone.messaging

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import com.obrilix.softphone.InCallActivity
import com.obrilix.softphone.ui.DialerSheet
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.shadows.util.DataSource
import java.io.File

/** Issue #9: boot, the list, the thread and its actions, live updates and calling, from tab 3. */
@RunWith(RobolectricTestRunner::class)
class MessagingTest : ChatTabTest() {

    @Test
    fun bootsFromTheStoredAccount() {
        openChats()
        // The extension comes from the stored account at boot.
        assertEquals("101", vm().myExt.value)
        show("Bob Chen").assertExists()
        // The socket is up: 101 shows as present to the others.
        waitFor { bob.presenceOf("101") != "offline" }
    }

    @Test
    fun aDirectChatsTitleFollowsContactsThatChangeAfterTheList() {
        openChats()
        show("Bob Chen")
        // The socket's connect loads the contacts again from the server, which may undo the rename
        // once, so it is made until the row shows it.
        rule.waitUntil(20_000) {
            vm().contacts.value = vm().contacts.value.map { if (it.extension == "102") it.copy(name = "Bob $n") else it }
            has("Bob $n")
        }
    }

    @Test
    fun withoutAccountTheTabSaysSoAndTellsTheActivity() {
        click("Messages")
        waitText("Sign in on the Calling tab for chat.")
        // Without an account the messaging view model never becomes ready.
        assertFalse(vm().ready.value)
        // MessagingGate told the activity: the Calling tab has Settings open to sign in.
        assertEquals(DialerSheet.Settings, rule.activity.activeSheet.value)
    }

    @Test
    fun listShowsUnreadAndLeavesMutedOutOfTheBadge() {
        val g = bob.group("Unread $n", "101")
        bob.send(g, "first $n"); bob.send(g, "second $n")
        val m = bob.group("Muted $n", "101")
        bob.send(m, "quiet $n")
        // Muted from the server as 101 itself, bypassing the UI, so the list must pick up the
        // muted flag when it loads.
        StubUser("101", "alice-sip-101").call("PATCH", "/conversations/$m", JSONObject().put("muted", true))
        openChats()
        waitFor { has("Unread $n") && has("Muted $n") }
        // The group row shows the last message prefixed with its sender, and an unread count of 2.
        rule.onNode(hasText("Unread $n") and hasText("Bob Chen: second $n") and hasText("2")).assertExists()
        rule.onNode(hasText("Muted $n") and hasText("1")).assertExists()
        // Computed from the server rather than fixed, because conversations left by other tests
        // also count; muted ones are excluded, so the muted group's 1 never adds to the total.
        val expected = StubUser("101", "alice-sip-101").conversations().filter { it.getInt("my_muted") == 0 }.sumOf { it.getInt("unread") }
        assertEquals(expected, vm().unreadTotal.value)
    }

    @Test
    fun threadOpensOldestFirstWithDaysAndNamesIsReadAndCloses() {
        val conv = bob.direct("101")
        val unread = bob.send(conv, "unread $n")
        openChats()
        openChat("Bob Chen")
        waitText("unread $n")
        show("Thanks for the notes, talk tomorrow.")
        val msgs = vm().messages.value
        // Ascending id is taken as oldest first.
        assertEquals(msgs.sortedBy { it.id }, msgs)
        // Requires that the thread's first and last messages fall on two different days, and that
        // each day label appears.
        listOf(fmtDay(msgs.first().createdAt), fmtDay(msgs.last().createdAt)).distinct().also { assertEquals(2, it.size) }.forEach { show(it).assertExists() }
        // Marked read on opening.
        waitFor { bob.messages(conv).first { it.getLong("id") == unread }.getBoolean("read_all") }
        clickDesc("Back")
        waitText("Chats")
        // A group names each sender.
        val g = bob.group("Names $n", "101", "103")
        carol.send(g, "carol here $n")
        openChat("Names $n")
        waitText("carol here $n")
        waitText("Carol Diaz")
    }

    @Test
    fun sendReactEditReplyAndDelete() {
        val g = bob.group("Send $n", "101")
        val fromBob = bob.send(g, "from bob $n")
        openChats()
        openChat("Send $n")
        type("hello $n"); clickDesc("Send")
        waitText("hello $n")
        // A long press opens the message actions, including the reaction row.
        longPress("hello $n"); click("👍")
        waitText("👍")
        longPress("hello $n"); click("Edit")
        // Edit loads the message text into the input, so the new body replaces it rather than
        // being appended.
        rule.onNode(hasSetTextAction()).performTextReplacement("edited $n"); clickDesc("Send")
        // The edit changes the message in place; it does not add a new one.
        waitGone("hello $n")
        waitText("edited $n")
        longPress("edited $n"); click("Reply")
        waitText("Replying to Alice Martin")
        type("reply $n"); clickDesc("Send")
        waitText("reply $n")
        // Deleting for everyone leaves a placeholder line instead of removing the row.
        longPress("reply $n"); click("Delete for everyone")
        waitText("This message was deleted")
        // Deleting for me removes the row entirely, but only for 101.
        longPress("from bob $n"); click("Delete for me")
        waitGone("from bob $n")
        // What Bob sees.
        val seen = bob.messages(g).associateBy { it.getString("body") }
        val edited = seen.getValue("edited $n")
        // The edited message keeps its reaction and carries an edited_at time.
        assertTrue(!edited.isNull("edited_at") && edited.getJSONArray("reactions").getJSONObject(0).getString("emoji") == "👍")
        // The reply row points at the edited message and is marked deleted for everyone.
        assertTrue(bob.messages(g).any { it.optJSONObject("reply_to")?.getLong("id") == edited.getLong("id") && !it.isNull("deleted_at") })
        // The message 101 deleted only for itself is still there for its sender.
        assertTrue(seen.getValue("from bob $n").getLong("id") == fromBob)
    }

    @Test
    fun attachmentAndVoiceNote() {
        val g = bob.group("Files $n", "101")
        openChats()
        openChat("Files $n")
        clickDesc("Attach")
        val pick = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        // The file holds 1500 bytes and is expected to read as 2 KB, so the label rounds 1.46 KB
        // up to a whole number.
        val f = File(rule.activity.cacheDir, "notes-$n.txt").apply { writeText("x".repeat(1500)) }
        // Hands the file URI back as the picker's result.
        shadowOf(rule.activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        waitText("notes-$n.txt · 2 KB")
        // The newest message on the server is the upload just sent.
        val att = bob.messages(g).last().getJSONArray("attachments").getJSONObject(0)
        assertEquals("file", att.getString("kind"))
        click("notes-$n.txt · 2 KB")
        // Tapping the attachment launches an intent whose data is the attachment's download URL.
        assertEquals(vm().attachmentUrl(att.getLong("id")), shadowOf(rule.activity).nextStartedActivity.dataString)
        // A voice note: the recorder's file stands in for the microphone.
        clickDesc("Record voice note")
        // The bytes are only filler content for the file the voice note sends.
        File(rule.activity.cacheDir, "voice-note.m4a").writeBytes(ByteArray(800) { it.toByte() })
        clickDesc("Send voice note")
        waitText("Voice note")
        val voice = bob.messages(g).last()
        assertEquals("voice", voice.getString("kind"))
        val url = vm().attachmentUrl(voice.getJSONArray("attachments").getJSONObject(0).getLong("id"))
        // Registers a 2000 ms duration for that URL so the shadow media player can prepare it and
        // playback can start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(2000, 0))
        clickDesc("Play voice note")
        rule.onNodeWithContentDescription("Pause").assertExists()
    }

    @Test
    fun typingGoesBothWays() {
        val g = bob.group("Typing $n", "101")
        val s = bob.connect()
        try {
            openChats()
            openChat("Typing $n")
            // The typing event is sent from the other user's own socket, as the server would relay
            // it.
            s.emit("typing", JSONObject().put("conversation_id", g).put("on", true))
            waitText("Bob Chen is typing…")
            s.emit("typing", JSONObject().put("conversation_id", g).put("on", false))
            waitGone("Bob Chen is typing…")
            type("h")
            // The outgoing typing event is checked in the events that the other user's socket
            // received.
            waitFor { bob.events.any { (ev, d) -> ev == "typing.started" && d.getLong("conversation_id") == g && d.getString("extension") == "101" } }
        } finally { s.disconnect() }
    }

    @Test
    fun liveUpdatesReachTheListAndTheOpenThread() {
        val g = bob.group("Live $n", "101")
        val other = bob.group("Elsewhere $n", "101")
        openChats()
        waitFor { vm().conversations.value.any { it.id == g } }
        bob.send(g, "news $n")
        waitFor { vm().conversations.value.any { it.lastBody == "news $n" } }
        show("Bob Chen: news $n").assertExists()
        openChat("Live $n")
        val id = bob.send(g, "typo $n")
        waitText("typo $n")
        // The edit and the delete are made by the sender through the API, so only live updates can
        // change the open thread.
        bob.call("PUT", "/messages/$id", JSONObject().put("body", "fixed $n"))
        waitText("fixed $n")
        bob.call("DELETE", "/messages/$id")
        waitGone("fixed $n"); waitText("This message was deleted")
        // Another device of 101 hides a message for 101 only.
        val hide = bob.send(g, "hide me $n")
        waitText("hide me $n")
        // Sent as a separate StubUser for 101, playing another of 101's devices; scope=me hides
        // the message for 101 only.
        StubUser("101", "alice-sip-101").call("DELETE", "/messages/$hide?scope=me")
        waitGone("hide me $n")
        // Mine is read once Bob reads it.
        type("ping $n"); clickDesc("Send")
        // The status shows as part of the bubble's text, so it is matched as a substring.
        waitFor { rule.onAllNodes(hasText("ping $n") and hasText("Sent", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // The other user marking the conversation read flips 101's message status to Read.
        bob.call("POST", "/conversations/$g/read", JSONObject())
        waitFor { rule.onAllNodes(hasText("ping $n") and hasText("Read", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // A group renamed elsewhere and a message in another chat: the list follows, and that one beeps.
        ShadowToneGenerator.reset()
        bob.call("PATCH", "/conversations/$g", JSONObject().put("title", "Live renamed $n"))
        waitText("Live renamed $n")
        bob.send(other, "elsewhere $n")
        // A message in a conversation that is not open should play a tone.
        waitFor { ShadowToneGenerator.getPlayedTones().isNotEmpty() }
    }

    @Test
    fun callFromChatDialsThePeer() {
        openChats()
        openChat("Bob Chen")
        clickDesc("Call")
        rule.waitForIdle()
        // Calling from the chat puts the peer's extension into the dialer's number.
        assertEquals("102", rule.activity.number.value)
        assertEquals("102", shadowOf(rule.activity).nextStartedActivity.getStringExtra(InCallActivity.EXTRA_TO))
    }
}
