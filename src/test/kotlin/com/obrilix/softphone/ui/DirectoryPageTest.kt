/*
 * Robolectric UI tests for the Directory tab of MainActivity against the stub server and its three
 * extensions. They check listing and search, tapping a row to fill the dialer, placing an audio
 * call from a row's Call button, and the error shown when the search fails. The call test first
 * stores an account, waits for the bound service to register with SIP and lets the shadow telecom
 * manager accept calls. Only then does it read the started InCallActivity intent and the core's
 * call state.
 */
package com.obrilix.softphone.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.obrilix.softphone.InCallActivity
import com.obrilix.softphone.MainActivity
import com.obrilix.softphone.PhoneTestKit
import com.obrilix.softphone.PhoneTestKit.app
import com.obrilix.softphone.PhoneTestKit.core
import com.obrilix.softphone.PhoneTestKit.idleUntil
import com.obrilix.softphone.PhoneTestKit.telecom
import com.obrilix.softphone.PreferencesStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.Call
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode

/** Issue #8: the Directory tab against stubs/server (extensions 101 Alice, 102 Bob, 103 Carol). */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DirectoryPageTest {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun openDirectory() {
        rule.onNodeWithText("Directory").performClick()
        // The tab has loaded once a directory row is on screen; waiting longer than 10 seconds
        // fails the test.
        rule.waitUntilAtLeastOneExists(hasText("Bob Chen"), 10_000)
    }

    @Test
    fun listsSearchesAndTapFillsTheNumber() {
        openDirectory()
        rule.onNodeWithText("Alice Martin").assertIsDisplayed()
        // Extension, type and presence (nobody has the messaging socket open, so all are offline).
        rule.onNodeWithText("103 · sip · offline").assertIsDisplayed()
        // Typing "bo" must filter the rows down to the one matching name.
        rule.onNode(hasSetTextAction()).performTextInput("bo")
        rule.waitUntilDoesNotExist(hasText("Alice Martin"), 10_000)
        rule.onNodeWithText("Carol Diaz").assertDoesNotExist()
        rule.onNodeWithText("Bob Chen").performClick()
        // Back on the dialer with the extension in the display.
        rule.onNodeWithText("102").assertIsDisplayed()
        rule.onNodeWithText("Enter a number").assertDoesNotExist()
        rule.onNodeWithText("Bob Chen").assertDoesNotExist()
    }

    @Test
    fun callButtonPlacesAnAudioCall() {
        // The account is stored after launch here, so the test waits for the service, then asks it
        // to reload the account and register.
        PhoneTestKit.storeAccount()
        idleUntil { rule.activity.service != null }
        val svc = rule.activity.service!!
        svc.sip.refreshAccount()
        idleUntil { svc.sip.isRegistered() }
        // Lets the shadow telecom manager accept outgoing call requests, so the call can be
        // placed.
        telecom().setCallRequestMode(CallRequestMode.ALLOW_ALL)
        openDirectory()
        // Rows come in the directory's order: Alice, Bob, Carol.
        rule.onAllNodesWithContentDescription("Call")[1].performClick()
        val open = shadowOf(rule.activity).nextStartedActivity
        assertEquals(InCallActivity::class.java.name, open.component?.className)
        assertEquals("102", open.getStringExtra(InCallActivity.EXTRA_TO))
        idleUntil { svc.sip.currentCallState() == Call.State.OutgoingRinging }
        assertEquals("102", svc.sip.currentCallPartyNumber())
        // The directory's Call button places an audio-only call.
        assertFalse(svc.core().currentCall!!.params.isVideoEnabled)
        // The page stays on the Directory tab.
        rule.onNodeWithText("Bob Chen").assertIsDisplayed()
    }

    @Test
    fun aFailedSearchShowsItsError() {
        // A host that no name server knows: the search throws, and the page shows why.
        PreferencesStore(app).sipServer = "nowhere.example"
        rule.onNodeWithText("Directory").performClick()
        // The error shown contains the host name.
        rule.waitUntilAtLeastOneExists(hasText("nowhere.example", substring = true), 10_000)
        rule.onNodeWithText("Bob Chen").assertDoesNotExist()
    }
}
