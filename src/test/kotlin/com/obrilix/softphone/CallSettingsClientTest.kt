/*
 * Checks CallSettingsClient's token handling against a mock server whose TLS key is accepted by an
 * in-memory pin. The first load is served a token, a 401, a renewed token and then the settings,
 * in that order. A second client must reuse the renewed token and report a 404 as Unsupported.
 */
package com.obrilix.softphone

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The call-settings client's token rules, against a server that the link's pin lets in. */
@RunWith(RobolectricTestRunner::class)
class CallSettingsClientTest {

    @Test
    fun expiredTokenIsRenewedOnceAndAMissingEndpointIsUnsupported() {
        val (server, spki) = pinnedServer()
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        PreferencesStore(ctx).apply {
            // The server is set to host and port so that the client talks to the mock server.
            sipServer = "${server.hostName}:${server.port}"
            sipUser = "101"
            sipPassword = "alice-sip-101"
        }
        // The pin admits only this host and this key, and it must be set before the client
        // connects.
        PinnedTls.setInMemory(PinnedTls.Pin(setOf(server.hostName), setOf(spki), emptySet()))
        fun token(t: String) = MockResponse().setBody("""{"msgToken":"$t"}""")
        server.enqueue(token("old"))
        server.enqueue(MockResponse().setResponseCode(401).setBody("{}"))
        server.enqueue(token("new"))
        server.enqueue(MockResponse().setBody("""{"extension":"101","cf_busy":"102","dnd":true}"""))
        val ok = CallSettingsClient(ctx).load() as CallSettingsClient.Result.Ok
        assertEquals("102", ok.settings.cfBusy)
        // The first three requests are the token request, the call rejected with 401 and the token
        // renewal. The fourth is the settings call that must carry the new token.
        repeat(3) { server.takeRequest() }
        assertEquals("Bearer new", server.takeRequest().getHeader("Authorization"))
        // The renewed token is kept; a server without the endpoint is told apart from a failure.
        server.enqueue(MockResponse().setResponseCode(404).setBody("{}"))
        assertSame(CallSettingsClient.Result.Unsupported, CallSettingsClient(ctx).load())
        assertEquals("Bearer new", server.takeRequest().getHeader("Authorization"))
        // The pin is cleared so that later tests start without it.
        PinnedTls.setInMemory(null)
        server.shutdown()
    }
}
