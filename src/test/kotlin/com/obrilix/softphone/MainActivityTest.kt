/*
 * Starts MainActivity through the compose rule and tests the dialer, the header, and the
 * PhoneService the activity binds. service waits for the binding; signedIn stores the account and
 * refreshes it through that service, then waits for registration. Outgoing calls go through
 * Robolectric's TelecomManager, set to allow or deny each request, and openedCalls drains the
 * shadow activity's start queue to find the InCallActivity intents the dialer started. Each call
 * is then finished by playing the far end on the engine's Call.
 */
package com.obrilix.softphone

import android.Manifest
import android.app.NotificationManager
import android.os.Looper
import android.telecom.Connection
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import com.obrilix.softphone.PhoneTestKit.app
import com.obrilix.softphone.PhoneTestKit.core
import com.obrilix.softphone.PhoneTestKit.idleUntil
import com.obrilix.softphone.PhoneTestKit.telecom
import com.obrilix.softphone.telecom.TelecomBridge
import com.obrilix.softphone.ui.CallPhase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.Call
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode
import java.time.Duration

/** Issue #4 from the app's start: MainActivity, its dialer and the bound PhoneService. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen: the default one cuts the keypad off
class MainActivityTest {

    /**
     * The rule launches MainActivity before each test body runs, so the service is already bound
     * when a test stores an account.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The service arrives through the activity's own binding, so it is null until the main looper
     * has run that callback.
     */
    private fun service(): PhoneService {
        idleUntil { rule.activity.service != null }
        return rule.activity.service!!
    }

    /** Signed in as 101, as the settings leave it: the account stored, then the SIP account refreshed. */
    private fun signedIn(): PhoneService {
        // Stored after the activity has started, so the running service must be told to read the
        // account again.
        PhoneTestKit.storeAccount()
        val svc = service()
        // Reads the stored account and starts registering it, which the wait below completes.
        svc.sip.refreshAccount()
        idleUntil { svc.sip.isRegistered() }
        return svc
    }

    /** The in-call screens this activity opened (other starts, like the permission request, aside). */
    private fun openedCalls() = generateSequence { shadowOf(rule.activity).nextStartedActivity }
        .filter { it.component?.className == InCallActivity::class.java.name }.toList()

    /**
     * Each digit is clicked by its key label, as a user would type it.
     */
    private fun type(digits: String) = digits.forEach { rule.onNodeWithText(it.toString()).performClick() }

    /** The account changed elsewhere (settings): the header reads it again on the way back. */
    private fun comeBack() {
        // Moving to STARTED first: asking a scenario that is already RESUMED for RESUMED would not
        // run onResume again.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
    }

    /**
     * Checks what the app sets up at start: channels, the dialer, the tabs, the binding, and the
     * permission request.
     */
    @Test
    fun appStartsOnTheDialerWithTheServiceBound() {
        val nm = app.getSystemService(NotificationManager::class.java)!!
        assertNotNull(nm.getNotificationChannel(SoftphoneApp.CHANNEL_SERVICE))
        // The incoming-call channel is high importance, so it can ring and show a full-screen
        // screen.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(SoftphoneApp.CHANNEL_INCOMING).importance)
        rule.onNodeWithText("Enter a number").assertIsDisplayed()
        listOf("Calling", "Recents", "Directory", "Messages", "Meetings").forEach { rule.onNodeWithText(it).assertIsDisplayed() }
        // The activity's service and the Telecom bridge's service are the same instance.
        assertSame(service(), TelecomBridge.service)
        // Only the latest permission request is checked; it must ask for both microphone and
        // camera.
        val asked = shadowOf(rule.activity).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(asked.containsAll(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)))
    }

    @Test
    fun headerFollowsAccessAndRegistration() {
        // Obtained before any preference changes, so later steps act on the bound service.
        val svc = service()
        rule.onNodeWithText("Not signed in").assertIsDisplayed()
        val prefs = PreferencesStore(app)
        // Each access state is written, then comeBack makes the header read it again.
        prefs.accessState = "pending"; comeBack()
        rule.onNodeWithText("Waiting for approval").assertIsDisplayed()
        prefs.accessState = "rejected"; comeBack()
        rule.onNodeWithText("Access refused").assertIsDisplayed()
        // Approved: the account is stored and registers through the service.
        PhoneTestKit.storeAccount()
        // With an account stored, the header shows the name and extension before registration
        // finishes.
        comeBack()
        rule.onNodeWithText("Alice Martin · 101").assertIsDisplayed()
        rule.onNodeWithText("Connecting…").assertIsDisplayed()
        // Registration runs through the service; the header then moves from Connecting to
        // Connected.
        svc.sip.refreshAccount()
        idleUntil { svc.sip.isRegistered() }
        rule.onNodeWithText("Connected · phones").assertIsDisplayed()
    }

    @Test
    fun dialFromKeypadGoesThroughTelecomAndOpensTheCall() {
        val svc = signedIn()
        // ALLOW_ALL makes Telecom accept the outgoing request, so the call takes the Telecom path.
        telecom().setCallRequestMode(CallRequestMode.ALLOW_ALL)
        type("1002")
        rule.onNodeWithText("1002").assertIsDisplayed()
        rule.onNodeWithContentDescription("Call").performClick()
        // Exactly one InCallActivity start is expected from the Call button.
        val open = openedCalls().single()
        assertEquals("1002", open.getStringExtra(InCallActivity.EXTRA_TO))
        // Telecom receives the number as a tel: address.
        assertEquals("tel:1002", telecom().onlyOutgoingCall.address.toString())
        idleUntil { svc.sip.currentCallState() == Call.State.OutgoingRinging }
        assertTrue(svc.hasActiveCall())
        assertEquals("1002", svc.sip.currentCallPartyNumber())
        // The Telecom path leaves a live connection on the bridge.
        val conn = TelecomBridge.connection!!
        assertEquals(Connection.STATE_DIALING, conn.state)
        // The dialed number is kept for the next empty Call press.
        assertEquals("1002", PreferencesStore(app).lastDialed)
        // The far end answers, then hangs up: the call screen and the Telecom connection follow.
        val screen = Robolectric.buildActivity(InCallActivity::class.java, open).setup().get()
        // The call screen starts in Outgoing while the far end rings.
        idleUntil { screen.uiState.value.phase == CallPhase.Outgoing }
        svc.core().currentCall!!.simulateRemoteAnswer()
        // The screen and the Telecom connection both follow the answer.
        idleUntil { screen.uiState.value.phase == CallPhase.Active && conn.state == Connection.STATE_ACTIVE }
        svc.core().currentCall!!.simulateRemoteHangup()
        idleUntil { screen.uiState.value.phase == CallPhase.Ended }
        // The bridge's connection is cleared once the call ends.
        assertNull(TelecomBridge.connection)
        // Two seconds of looper time lets the screen's delayed close run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun telecomRefusingTheCallDialsDirectly() {
        val svc = signedIn()
        // DENY_ALL makes Telecom refuse the request, so the service dials on its own.
        telecom().setCallRequestMode(CallRequestMode.DENY_ALL)
        type("103")
        // The video call button is used here; it places the call just as Call does.
        rule.onNodeWithContentDescription("Video call").performClick()
        idleUntil { svc.sip.currentCallState() == Call.State.OutgoingRinging }
        assertEquals("103", svc.sip.currentCallPartyNumber())
        // No Telecom connection is made on this path.
        assertNull(TelecomBridge.connection)
    }

    @Test
    fun keypadEditsAndTheEmptyCall() {
        // A long press on 0 types a plus, so the display reads +4.
        rule.onNodeWithText("0").performTouchInput { longClick() }
        type("4")
        rule.onNodeWithText("+4").assertIsDisplayed()
        // Delete removes the last character, leaving + before 12 is typed.
        rule.onNodeWithContentDescription("Delete").performClick()
        type("12")
        rule.onNodeWithText("+12").assertIsDisplayed()
        // A long press on Delete clears the whole number.
        rule.onNodeWithContentDescription("Delete").performTouchInput { longClick() }
        rule.onNodeWithText("Enter a number").assertIsDisplayed()
        // Nothing typed: Call places nothing; with a last number, it comes back to the display.
        rule.onNodeWithContentDescription("Call").performClick()
        // Set after the first empty press, which had nothing to recall.
        PreferencesStore(app).lastDialed = "1002"
        rule.onNodeWithContentDescription("Call").performClick()
        rule.onNodeWithText("1002").assertIsDisplayed()
        // Neither press opened a call screen or asked Telecom for a call.
        assertTrue(openedCalls().isEmpty())
        assertTrue(telecom().allOutgoingCalls.isEmpty())
    }
}
