/*
 * Robolectric UI tests for the meetings tab of MainActivity, against the stub server, as extension
 * 101. Before each launch, a rule chain stores the account and gets a fresh view model factory.
 * The tests create, join, share, end and summarise meetings through the list cards and the join
 * field. Launches are read from the activity shadow's queue of started intents, and
 * MeetingActivity's WebView is checked directly with hand-built WebResourceRequests. A meeting the
 * server already holds, with a fixed code, serves as the past meeting with attendees and a
 * summary.
 */
package com.obrilix.softphone.messaging

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.obrilix.softphone.MainActivity
import com.obrilix.softphone.PhoneTestKit
import com.obrilix.softphone.PreferencesStore
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Issue #11: tab 4 of MainActivity against stubs/server, as extension 101 (Alice). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MeetingsTest {
    /**
     * Not a rule on its own: it is wrapped by the chain below so the setup resource runs before
     * the activity launches.
     */
    private val rule = createAndroidComposeRule<MainActivity>()

    // The account is stored before the launch, as pairing leaves it.
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // Runs before MainActivity starts, so the activity finds an account already stored when it
        // boots.
        override fun before() {
            PhoneTestKit.freshViewModelFactory()
            PhoneTestKit.storeAccount()
        }
    }).around(rule)

    /**
     * A meeting code the server already holds, used as an existing, ended meeting titled "Weekly
     * sync".
     */
    private val seeded = "kdx-wmpq-rta"
    /**
     * The last seven digits of the nanosecond clock, added to titles so meetings created here can
     * be told apart from others already on the server.
     */
    private val n = System.nanoTime().toString().takeLast(7)
    /**
     * Resolves through the activity's ViewModelProvider, so it returns the same instance the
     * screen uses.
     */
    private fun vm() = ViewModelProvider(rule.activity)[MessagingViewModel::class.java]
    private fun has(t: String) = rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty()
    /**
     * Fails the test if the text has not appeared within 10 seconds.
     */
    private fun waitText(t: String) = rule.waitUntil(10_000) { has(t) }
    /**
     * Picks a text field by its position among all editable fields in the composition.
     */
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]   // 0: title, 1: code or link
    /**
     * Takes the next intent from the shadow's queue and removes it; it returns null once the queue
     * is empty.
     */
    private fun started() = shadowOf(rule.activity).nextStartedActivity

    private fun openMeetings() {
        rule.onNodeWithText("Meetings").performClick()
        waitText("My meetings")
    }

    /** The button [label] of the meeting card [code], scrolled to the top of the list. */
    private fun card(code: String, label: String): SemanticsNodeInteraction {
        // The list key must exist before the list can be scrolled to it.
        rule.waitUntil(10_000) { vm().meetings.value.any { it.code == code } }
        rule.onNode(hasScrollToKeyAction()).performScrollToKey(code)
        // The card's header line starts with the code followed by " · ", and its top edge marks
        // where that card begins.
        val top = rule.onNodeWithText("$code · ", substring = true).fetchSemanticsNode().boundsInRoot.top
        val all = rule.onAllNodes(hasText(label) and hasClickAction())
        // Chooses the clickable node with that label lying closest below the header. For example,
        // with the header at 120 and matching buttons at 80, 300 and 900, it picks 300; if none
        // lies below, minBy throws.
        val i = all.fetchSemanticsNodes().withIndex().filter { it.value.boundsInRoot.top > top }.minBy { it.value.boundsInRoot.top }.index
        return all[i]
    }

    /**
     * Pops one started intent and checks that it opens MeetingActivity with the view model's page
     * URL for that code.
     */
    private fun assertOpensMeeting(code: String) {
        val open = started()
        // Both asserts compare against the view model, so the test does not hard-code the page URL
        // format.
        assertEquals(MeetingActivity::class.java.name, open.component?.className)
        assertEquals(vm().meetingPageUrl(code), open.getStringExtra("url"))
    }

    @Test
    fun myMeetingsLoadOnceChatBootsWithTitleCodeTimeAndPeople() {
        openMeetings()
        card(seeded, "Summary")
        // Loading the list also marks meetings as available on this server.
        assertEquals(true, vm().meetingsAvailable.value)
        rule.onNodeWithText("Weekly sync").assertExists()
        // The host's own seeded meeting shows the attendee count and the ended state in one line.
        rule.onNodeWithText("$seeded · ${whenText(1767258000000)} · you are the host · 3 attended · ended").assertExists()
    }

    @Test
    fun aServerWithoutMeetingsSaysTheyAreNotAvailable() {
        // Signed in to another host of the server, which offers no meetings there. Written where the
        // view model's client reads it: the preferences of the view model's Application.
        PreferencesStore(vm().getApplication<Application>()).sipServer = "phones.example"
        rule.onNodeWithText("Meetings").performClick()
        waitText("Meetings aren't available")
        // The view model must record that meetings are unavailable, not just show the message.
        assertEquals(false, vm().meetingsAvailable.value)
    }

    @Test
    fun createShowsTheCardWithItsLinkJoinAndShareThenTheHostEndsIt() {
        openMeetings()
        field(0).performTextInput("Standup $n")
        rule.onNodeWithText("Create meeting link").performClick()
        waitText("Standup $n is ready")
        rule.waitUntil(10_000) { vm().meetings.value.any { it.title == "Standup $n" } }
        // The code comes from the view model because the server assigns it, so the test cannot
        // know it in advance.
        val code = vm().meetings.value.first { it.title == "Standup $n" }.code
        val link = "https://sip.provider.example/meet/$code"
        rule.onNodeWithText(link).assertExists()
        rule.onAllNodesWithText("Join")[0].performClick()   // the new meeting's card comes first
        assertOpensMeeting(code)
        rule.onAllNodesWithText("Share")[0].performClick()
        // Share launches a chooser, and the actual send intent sits inside it under EXTRA_INTENT.
        val send = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Join my meeting \"Standup $n\": $link", send.getStringExtra(Intent.EXTRA_TEXT))
        // The host ends it from its card in the list.
        card(code, "End").performClick()
        rule.waitUntil(10_000) { vm().meetings.value.first { it.code == code }.endedAt != null }
        // The line for a meeting ended here has no attended count, unlike the seeded one.
        waitText("$code · ${whenText(vm().meetings.value.first { it.code == code }.createdAt)} · you are the host · ended")
    }

    @Test
    fun joinFromTheListOrByLinkOpensTheMeetingPageThatClosesOnLeave() {
        openMeetings()
        // A pasted link in capitals: the code is found in it and lowercased.
        field(1).performTextInput("https://sip.provider.example/meet/KDX-WMPQ-RTA")
        // Index 0 is taken as the join field's own button, ahead of any card's Join.
        rule.onAllNodesWithText("Join")[0].performClick()
        assertOpensMeeting(seeded)
        card(seeded, "Join").performClick()
        val open = started()
        assertEquals(vm().meetingPageUrl(seeded), open.getStringExtra("url"))

        // Granted before setup, so MeetingActivity starts with camera and microphone permission
        // already held.
        shadowOf(PhoneTestKit.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val meeting = Robolectric.buildActivity(MeetingActivity::class.java, open).setup().get()
        // The WebView is expected to be the activity's whole content view.
        val web = meeting.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        val url = open.getStringExtra("url")!!
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        // That URL is the meeting's page on the server.
        val page = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() }
        assertTrue(page.contains("<h2>Weekly sync</h2>"))
        // Its own /meet pages stay inside; the page's leave closes the activity.
        assertFalse(web.webViewClient.shouldOverrideUrlLoading(web, request("https://sip.provider.example/meet/$seeded")))
        assertFalse(meeting.isFinishing)
        // Returning true means the WebView does not load the leave URL; the activity finishes
        // instead.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(web, request("tv365meet:leave")))
        assertTrue(meeting.isFinishing)
    }

    @Test
    fun joinByCodeWithABadCodeSaysSoAndKeepsTheText() {
        openMeetings()
        field(1).performTextInput("kdx-wmpq")
        rule.onAllNodesWithText("Join")[0].performClick()
        waitText("That does not look like a meeting code (for example abc-defg-hij).")
        // Drains every queued intent and checks that none of them opens MeetingActivity.
        assertTrue(generateSequence { started() }.none { it.component?.className == MeetingActivity::class.java.name })
        // The bad text stays in the field so it can be corrected.
        field(1).assert(hasText("kdx-wmpq"))
        rule.onNodeWithText("Dismiss").performClick()
        rule.waitUntil(10_000) { !has("That does not look like a meeting code (for example abc-defg-hij).") }
    }

    @Test
    fun copyAndShareHandOnTheServersLinkWithoutTheToken() {
        openMeetings()
        val link = "https://sip.provider.example/meet/$seeded"
        card(seeded, "Copy link").performClick()
        // The clipboard must hold the server's plain meeting link.
        val clip = PhoneTestKit.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(link, clip.getItemAt(0).text.toString())
        card(seeded, "Share").performClick()
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Join my meeting \"Weekly sync\": $link", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun summaryOfAPastMeetingTogglesWithDurationAndAttendees() {
        openMeetings()
        card(seeded, "Summary").performClick()
        waitText("Hide summary")
        // The duration comes from the two timestamps: 1767263400000 minus 1767261600000 is 1800000
        // ms, which is 30 minutes.
        rule.onNodeWithText("Started ${clock(1767261600000)} · ended ${clock(1767263400000)} · 30 min").assertExists()
        listOf("Alice Martin · 101 · host", "Bob Chen · 102", "Guest (Dana) · guest").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("Hide summary").performClick()
        // Hiding the summary removes the attendee rows and brings back the Summary button.
        rule.waitUntil(10_000) { !has("Alice Martin · 101 · host") && has("Summary") }
    }

    /**
     * A minimal main-frame GET request in which only the URL varies, enough to call
     * shouldOverrideUrlLoading.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
