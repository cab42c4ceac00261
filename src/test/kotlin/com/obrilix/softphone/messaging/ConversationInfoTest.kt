/*
 * Robolectric UI tests for starting a direct chat, creating a group, the conversation info screen
 * and presence, all driven through helpers inherited from ChatTabTest. The app runs as extension
 * 101, and most checks look twice: once at the view model's state and once at the server, through
 * StubUser calls made as another member or as 101 itself. That second look confirms the server
 * accepted the change, not just that the screen redrew. Each test opens the chat tab first, and
 * the stub users' requests run straight against the server, outside the app.
 */
package com.obrilix.softphone.messaging

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue #10: new chat, new group, the info screen and presence, from tab 3. */
@RunWith(RobolectricTestRunner::class)
class ConversationInfoTest : ChatTabTest() {

    /**
     * Lazy because StubUser asks the server for a token in its constructor, so only tests that
     * read the members list make that request.
     */
    private val mine by lazy { StubUser("101", "alice-sip-101") }   // another device of 101
    /**
     * Builds an extension-to-role map from the server's member array, so [{extension 101, role
     * owner}, {extension 102, role member}] becomes {"101": "owner", "102": "member"}; a repeated
     * extension keeps its last role.
     */
    private fun members(conv: Long) = mine.call("GET", "/conversations/$conv").getJSONArray("members")
        .let { a -> (0 until a.length()).associate { a.getJSONObject(it).getString("extension") to a.getJSONObject(it).getString("role") } }

    @Test
    fun newChatOpensTheDirectConversation() {
        openChats()
        clickDesc("New chat")
        click("Carol Diaz")
        waitFor { vm().activeConv.value?.peer == "103" }
        waitText("Message")
        waitText("Carol Diaz")
    }

    @Test
    fun newGroupOpensWithMeAsOwner() {
        openChats()
        clickDesc("New group")
        type("Team $n")
        // With a title but no members picked, Create must still be disabled.
        rule.onNode(hasText("Create") and hasClickAction()).assertIsNotEnabled()
        click("Bob Chen"); click("Carol Diaz")
        rule.onNode(hasText("Create") and hasClickAction()).assertIsEnabled().performClick()
        waitFor { vm().activeConv.value?.title == "Team $n" }
        waitText("Team $n")
        val id = vm().activeConv.value!!.id
        // The creator is recorded as owner and each picked contact as a plain member.
        assertEquals(mapOf("101" to "owner", "102" to "member", "103" to "member"), members(id))
    }

    @Test
    fun infoRenamesMutesAddsRemovesAndLeaves() {
        val g = mine.group("Crew $n", "102")
        openChats()
        openChat("Crew $n")
        clickDesc("Info")
        waitText("2 members")
        rule.onNode(hasSetTextAction()).performTextReplacement("Crew renamed $n")
        click("Save")
        // Read through another member's view, so the rename must have reached the server, not only
        // the local screen.
        waitFor { bob.conversations().first { it.getLong("id") == g }.getString("title") == "Crew renamed $n" }
        click("Mute notifications")
        waitFor { has("On") && vm().activeConv.value!!.myMuted }
        show("Add member").performClick()
        click("Carol Diaz")
        // Waits on the server's member list rather than the screen, because the row can appear
        // before the add is stored.
        waitFor { members(g).containsKey("103") }
        clickDesc("Back")
        // The info and the picker share one list keyed by extension, which may keep Carol's row in
        // place and the header above the screen.
        show("3 members")
        show("Bob Chen")
        // Picks the Remove button whose ancestor row contains that member's name, so another
        // member's Remove button is never pressed.
        rule.onNode(hasText("Remove") and hasAnyAncestor(hasText("Bob Chen", substring = true))).performClick()
        waitFor { !members(g).containsKey("102") }
        show("2 members").assertExists()
        show("Leave conversation").performClick()
        click("Leave")
        waitText("Chats")
        waitFor { vm().activeConv.value == null && vm().conversations.value.none { it.id == g } }
        // After leaving, only extension 103 should be left: 102 was removed above and 101 has just
        // left.
        assertEquals(setOf("103"), carol.call("GET", "/conversations/$g").getJSONArray("members").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("extension") }.toSet() })
    }

    @Test
    fun presenceFromContactsAndLiveChanges() {
        openChats()
        clickDesc("New chat")
        waitText("103 · ", sub = true)
        val s = bob.connect()
        try {
            waitText("102 · Available")
        } finally { s.disconnect() }
        waitText("102 · Last seen", sub = true)
        // My own presence, set from the chip.
        clickDesc("Back")
        waitText("Available")
        click("Available")
        click("Away")
        waitText("Away")
        waitFor { bob.presenceOf("101") == "away" }
        click("Away"); click("Available")
        waitFor { bob.presenceOf("101") == "available" }
    }
}
