/*
 * Runs PairingClient and MessagingClient under Robolectric against the server the tests talk to.
 * The messaging test shares one PreferencesStore and switches the stored credentials from 101 to
 * 102 between building Alice's client and Bob's. Socket events cross threads through a blocking
 * queue that is polled with timeouts.
 */
package com.obrilix.softphone

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.obrilix.softphone.messaging.MessagingClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The app's own clients against stubs/server (started by tools/run-tests.sh). */
@RunWith(RobolectricTestRunner::class)
class StubServerTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun pairingWithTheSeededCodeReturnsTheSeededAccount() {
        // The seeded code must map to account 101 with its password.
        val r = PairingClient().pair("482913", "Test phone")
        assertTrue(r.message, r.ok)
        assertEquals("101", r.sipUser)
        assertEquals("alice-sip-101", r.sipPassword)
        // An unseeded code must come back not ok.
        assertFalse(PairingClient().pair("000000", "Test phone").ok)
    }

    @Test
    fun aMessageTheSecondExtensionPostsReachesTheFirstOverTheSocket() {
        val prefs = PreferencesStore(ctx)
        prefs.sipUser = "101"; prefs.sipPassword = "alice-sip-101"
        val alice = MessagingClient(ctx)
        assertNotNull(alice.ensureToken())
        val events = LinkedBlockingQueue<Pair<String, JSONObject>>()
        // Connecting again while the first socket still connects replaces it: each event comes once.
        repeat(2) { alice.connectSocket { ev, d -> events.add(ev to d) } }
        // The first event must be the connection, and it must arrive within 10 s.
        assertEquals("socket.connected", events.poll(10, TimeUnit.SECONDS)?.first)

        prefs.sipUser = "102"; prefs.sipPassword = "bob-sip-102"
        val bob = MessagingClient(ctx)
        assertNotNull(bob.ensureToken())
        // first() throws if Bob has no conversation with 101.
        val conv = bob.conversations().first { it.peer == "101" }
        bob.send(conv.id, "Hi Alice")

        // This skips other events until a message arrives, waiting up to 10 s for each one.
        val created = generateSequence { events.poll(10, TimeUnit.SECONDS) }.first { it.first == "message.created" }
        assertEquals("Hi Alice", created.second.getJSONObject("message").getString("body"))
        // A second socket.connected or a repeated message within a further second would mean the
        // replaced socket still delivers.
        assertTrue(generateSequence { events.poll(1, TimeUnit.SECONDS) }.none { it.first == "message.created" || it.first == "socket.connected" })
        alice.disconnect()
    }
}
