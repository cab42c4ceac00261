/*
 * Robolectric and Compose tests that drive MainActivity's Connect sheet, call settings,
 * diagnostics and app updates. They check results through the stored preferences, toasts, the
 * queue of started activities and direct HTTP calls. Most tests rely on seeded server data such as
 * pairing code 482913, extensions 101 to 103 and a pending update. The certificate-pin tests use
 * pinnedServer's self-signed server or HeldCertificate chains built in memory. Every wait advances
 * the main looper's clock so that delayed work in the app also runs.
 */
package com.obrilix.softphone

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.obrilix.softphone.control.AppStore
import com.obrilix.softphone.ui.DialerSheet
import java.time.Duration
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.tls.HeldCertificate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The jobs of Settings, Call settings and Diagnostics, driven from the dialer against stubs/server. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    /**
     * This rule carries no annotation of its own; it runs only as the inner link of chain.
     */
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() { PhoneTestKit.app }   // real service binding, before the launch
    }).around(rule)

    /**
     * This reads rule.activity on every access, so it works only after the rule has launched
     * MainActivity, which means inside a test body.
     */
    private val prefs get() = rule.activity.prefs

    /**
     * This writes Robolectric's secure ANDROID_ID. The link and access-request flows read it as
     * the device identity.
     */
    private fun device(id: String) =
        Settings.Secure.putString(rule.activity.contentResolver, Settings.Secure.ANDROID_ID, id)

    /**
     * The "Connect" content description opens the settings sheet.
     */
    private fun settings() = rule.onNodeWithContentDescription("Connect").performClick()
    /**
     * The field may lie below the fold, so it is scrolled into view first. performTextReplacement
     * drops whatever text the field already holds.
     */
    private fun field(label: String, text: String) = rule.onNodeWithText(label).performScrollTo().performTextReplacement(text)
    private fun press(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    // The clock moves on too, so the access poll's delay passes.
    private fun until(what: () -> Boolean) = rule.waitUntil(20_000) {
        // Each poll moves the looper clock 50 ms, so posted delays pass while waitUntil spends at
        // most 20 s of real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        what()
    }
    /**
     * This counts nodes instead of asserting, so a missing text just keeps the poll going instead
     * of failing it. Any number of matching nodes counts.
     */
    private fun await(text: String) = until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Only the latest toast is checked, so a newer toast hides an older match.
     */
    private fun awaitToast(text: String) = until { ShadowToast.getTextOfLatestToast()?.contains(text) == true }

    /** The next activity started with [action], past the permission request of the start. */
    private fun started(action: String): Intent? {
        // Robolectric records the activities the app starts in a queue, and nextStartedActivity
        // removes them one at a time.
        val shadow = shadowOf(rule.activity.application)
        while (true) {
            // An empty queue yields null. Intents skipped on the way, such as the permission
            // request, are consumed and gone.
            val i = shadow.nextStartedActivity ?: return null
            if (i.action == action) return i
        }
    }

    /**
     * This signs in with the seeded code, so that callSettings and diagnostics run as extension
     * 101.
     */
    private fun pair() {
        settings()
        field("Pairing code", "482913")
        press("Pair")
        await("Connected · phones")
    }

    @Test
    fun pairWithCode() {
        settings()
        // Pressing Pair with the field still empty must give the expired-code toast before the
        // real code is tried.
        press("Pair")
        awaitToast("Unknown or expired pairing code")
        field("Pairing code", "482913")
        press("Pair")
        await("Alice Martin · 101")
        await("Connected · phones")
        assertEquals("alice-sip-101", prefs.sipPassword)
    }

    @Test
    fun manualSetup() {
        settings()
        field("User", "102")
        field("Password", "bob-sip-102")
        field("Display name", "Bob Chen")
        press("Save")
        await("Bob Chen · 102")
        await("Connected · phones")
        // A manual save without a server field falls back to the PHONES profile's host.
        assertEquals(ServerProfile.PHONES.host, prefs.sipServer)
    }

    @Test
    fun connectFromLink() {
        device("settings-test-phone")
        settings()
        field("Paste the link you were sent", "INV-102-7F3K")
        press("Connect")
        // A bare invite code is not a link, so it is refused before the full LINK is pasted.
        awaitToast("This isn't a sign-in link")
        field("Paste the link you were sent", LINK)
        press("Connect")
        await("Bob Chen · 102")
        await("Connected · phones")
    }

    @Test
    fun qrCodeGoesOnAsLink() {
        device("settings-test-phone")
        settings()
        press("Scan QR code")
        // The !! fails the test if no scan intent was started.
        val scan = started("com.google.zxing.client.android.SCAN")!!
        // The scanner app answers with the text of the code.
        shadowOf(rule.activity).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", LINK))
        await("Bob Chen · 102")
    }

    @Test
    fun accessRequestApproved() = requestAccess("approve", "Carol Diaz · 103")

    @Test
    fun accessRequestRejected() = requestAccess("reject", "Access refused")

    private fun requestAccess(decision: String, header: String) {
        // A fresh random id each run keeps earlier runs' requests from matching this one.
        device("test-" + UUID.randomUUID())
        settings()
        press("Request access")
        await("Request sent. Waiting for approval.")
        // Closing the sheet leaves the dialer, which must show the pending state on its own.
        rule.onNodeWithContentDescription("Close").performClick()
        await("Waiting for approval")
        // The decision is "approve" or "reject" for extension 103. Approval leads to the "Carol
        // Diaz · 103" header, rejection to "Access refused".
        val body = JSONObject().put("decision", decision).put("extension", "103").toString()
        // This plays the admin's part over the network, addressing the request by the accessId the
        // app stored when it sent it.
        OkHttpClient().newCall(
            Request.Builder()
                .url("https://sip.provider.example/admin/access-requests/${prefs.accessId}")
                .header("Authorization", "Bearer stub-admin-key")
                .post(body.toRequestBody("application/json".toMediaType()))
                .build(),
        ).execute().use { assertTrue(it.isSuccessful) }
        await(header)
    }

    @Test
    fun callSettings() {
        pair()
        settings()
        press("Call settings")
        await("Forward when unanswered")
        // The seeded no-answer forward to 102 shows as an enabled row with its number.
        rule.onNodeWithText("102").assertExists()
        // This opens the always-forward row, whose destination the next three saves try to set.
        press("Forward all calls")
        field("Number or extension", "101")
        press("Save")
        // Forwarding to extension 101 is refused because 101 is the paired account itself.
        await("Calls can't be forwarded to this extension itself.")
        // The field is found by the text it now holds, "101", not by its label.
        field("101", "none")
        press("Save")
        await("Enter a phone number or extension.")
        // "555 0100" is stored as "5550100", with the space removed, as the load below shows.
        field("none", "555 0100")
        press("Save")
        await("Saved")
        // Each call loads fresh data through the client. If the result is not Ok, the cast throws
        // and fails the test.
        fun always() = (CallSettingsClient(rule.activity).load() as CallSettingsClient.Result.Ok).settings.cfAlways
        assertEquals("5550100", always())
        // A row turned off clears its destination.
        press("Forward all calls")
        press("Save")
        // The save is asynchronous, so this polls until the cleared destination appears as "".
        until { always() == "" }
    }

    @Test
    fun diagnostics() {
        pair()
        // The "AM" node opens diagnostics for the paired account.
        rule.onNodeWithText("AM").performClick()
        await("Registered")
        rule.onNodeWithText("Account: 101@sip.provider.example").assertExists()
        // The newest log line has to be on screen. onFirst allows it to appear more than once.
        rule.onAllNodesWithText(rule.activity.logLines.last()).onFirst().assertExists()
        rule.onNodeWithText("Media quality").performClick()
        assertEquals(DialerSheet.MediaQuality, rule.activity.activeSheet.value)
    }

    @Test
    fun appUpdate() {
        settings()
        press("Check for updates")
        // The check has to offer version 3.7.0 before its install button can be pressed.
        await("Install version 3.7.0")
        press("Install version 3.7.0")
        await("Installer opened")
        // The installer is opened through a VIEW intent whose content URI comes from the app's
        // file provider, with read permission granted.
        val view = started(Intent.ACTION_VIEW)!!
        assertEquals("application/vnd.android.package-archive", view.type)
        assertEquals("com.techvision.ucdialer.fileprovider", view.data!!.authority)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun updateWithWrongChecksumIsRefused() {
        // This checksum does not match the file's digest, so install must return false, record
        // lastError and start no installer.
        val ok = AppStore.install(rule.activity, "3.7.0", "tv365-agent-3.7.0.apk", "0".repeat(64))
        assertFalse(ok)
        assertEquals("checksum mismatch for tv365-agent-3.7.0.apk", AppStore.lastError)
        assertNull(started(Intent.ACTION_VIEW))
    }

    @Test
    fun pinsFromLinkAreKeptAndUsed() {
        // This returns the running HTTPS server and the SPKI pin of its certificate.
        val (server, spki) = pinnedServer()
        val url = server.url("/api/vmgate/api/softphone-pair").toString()
        // The link points at the mock server's host and port, so the Connect flow talks to it over
        // TLS.
        val link = "https://${server.hostName}:${server.port}/signin?token=T1"
        val config = JSONObject().put("ok", true).put("kind", "sip").put(
            "config",
            JSONObject().put("sipServer", "sip.provider.example").put("username", "102")
                .put("password", "bob-sip-102").put("displayName", "Bob Chen"),
        )
        // Without its pin the server's own certificate is not trusted.
        settings()
        field("Paste the link you were sent", link)
        press("Connect")
        // The handshake fails before any request is served, so no response is queued for this try.
        awaitToast("This server's certificate isn't trusted")
        // One response is queued, and it answers only the pinned second try.
        server.enqueue(MockResponse().setBody(config.toString()))
        // The pin travels as a query parameter on the same link.
        field("Paste the link you were sent", "$link&pin=$spki")
        press("Connect")
        await("Bob Chen · 102")
        val pin = prefs.certPin!!
        // The stored pin covers the link's host, localhost, and the SIP server named in the
        // returned config.
        assertEquals(setOf("localhost", "sip.provider.example"), pin.hosts)
        assertNotNull(pin.caPem)
        // As after a restart: the app loads the stored pin, and the HTTP clients trust through it.
        PinnedTls.setInMemory(null)
        (rule.activity.application as SoftphoneApp).onCreate()
        // The app state is reloaded just above from the stored pin alone. This response then lets
        // PairingClient prove that its HTTP client trusts the server through that pin.
        server.enqueue(MockResponse().setBody(JSONObject().put("success", true).put("sipUser", "102").toString()))
        assertTrue(PairingClient().pair("1", "phone", url).ok)
        server.shutdown()
    }

    @Test
    fun aPinnedCaLinksOnlyThroughCaIntermediates() {
        // certificateAuthority(1) lets this CA sign one level of intermediate CAs below it.
        val ca = HeldCertificate.Builder().certificateAuthority(1).build()
        // The pin names only the root's SPKI, so trust depends on how the chain links up to it.
        val pin = PinnedTls.trustManager(PinnedTls.Pin(setOf("localhost"), emptySet(), setOf(PinnedTls.spki(ca.certificate))))
        // certificateAuthority(0) makes this intermediate a CA that may sign leaves but no further
        // CAs.
        val intermediate = HeldCertificate.Builder().certificateAuthority(0).signedBy(ca).build()
        val leaf = HeldCertificate.Builder().addSubjectAlternativeName("localhost").signedBy(intermediate).build()
        // The chain is ordered leaf first and passes because every signer above the leaf is a CA.
        pin.checkServerTrusted(arrayOf(leaf.certificate, intermediate.certificate, ca.certificate), "ECDHE_ECDSA")
        // An ordinary certificate from the pinned CA can't sign a leaf of its own.
        val endEntity = HeldCertificate.Builder().signedBy(ca).build()
        // endEntity is not built as a CA, so the leaf it signs must fail even though the chain
        // ends at the pinned root.
        val forged = HeldCertificate.Builder().addSubjectAlternativeName("localhost").signedBy(endEntity).build()
        assertThrows(PinnedTls.PinMismatchException::class.java) {
            pin.checkServerTrusted(arrayOf(forged.certificate, endEntity.certificate, ca.certificate), "ECDHE_ECDSA")
        }
    }

    private companion object {
        /**
         * The token is the invite code that connectFromLink first pastes on its own.
         */
        const val LINK = "https://sip.provider.example/signin?token=INV-102-7F3K"
    }
}
