package com.obrilix.softphone

import android.Manifest
import android.app.NotificationManager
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
import com.obrilix.softphone.PhoneTestKit.telecom
import com.obrilix.softphone.telecom.TelecomBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.linphone.core.Call
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode

/** Issue #4 from the app's start: MainActivity, its dialer and the bound PhoneService. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() { PhoneTestKit.app }   // real service binding, before the launch
    }).around(rule)

    private fun service(): PhoneService {
        rule.waitUntil(5000) { rule.activity.service != null }
        return rule.activity.service!!
    }

    private fun type(digits: String) = digits.forEach { rule.onNodeWithText(it.toString()).performClick() }

    /** The account changed elsewhere (settings): the header reads it again on the way back. */
    private fun comeBack() {
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
    }

    @Test
    fun appStartsOnTheDialerWithTheServiceBound() {
        val nm = app.getSystemService(NotificationManager::class.java)!!
        assertNotNull(nm.getNotificationChannel(SoftphoneApp.CHANNEL_SERVICE))
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(SoftphoneApp.CHANNEL_INCOMING).importance)
        rule.onNodeWithText("Enter a number").assertIsDisplayed()
        listOf("Calling", "Recents", "Directory", "Messages", "Meetings").forEach { rule.onNodeWithText(it).assertIsDisplayed() }
        assertSame(service(), TelecomBridge.service)
        val asked = shadowOf(rule.activity).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(asked.containsAll(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)))
    }

    @Test
    fun headerFollowsAccessAndRegistration() {
        val svc = service()
        rule.onNodeWithText("Not signed in").assertIsDisplayed()
        val prefs = PreferencesStore(app)
        prefs.accessState = "pending"; comeBack()
        rule.onNodeWithText("Waiting for approval").assertIsDisplayed()
        prefs.accessState = "rejected"; comeBack()
        rule.onNodeWithText("Access refused").assertIsDisplayed()
        // Approved: the account is stored and registers through the service.
        PhoneTestKit.storeAccount()
        comeBack()
        rule.onNodeWithText("Alice Martin · 101").assertIsDisplayed()
        rule.onNodeWithText("Connecting…").assertIsDisplayed()
        svc.sip.refreshAccount()
        rule.waitUntil(5000) { svc.sip.isRegistered() }
        rule.onNodeWithText("Connected · phones").assertIsDisplayed()
    }

    @Test
    fun dialFromKeypadGoesThroughTelecomAndOpensTheCall() {
        PhoneTestKit.storeAccount()
        val svc = service()
        telecom().setCallRequestMode(CallRequestMode.ALLOW_ALL)
        type("1002")
        rule.onNodeWithText("1002").assertIsDisplayed()
        rule.onNodeWithContentDescription("Call").performClick()
        val open = shadowOf(rule.activity).nextStartedActivity
        assertEquals(InCallActivity::class.java.name, open.component?.className)
        assertEquals("1002", open.getStringExtra(InCallActivity.EXTRA_TO))
        assertEquals("tel:1002", telecom().onlyOutgoingCall.address.toString())
        rule.waitUntil(5000) { svc.sip.currentCallState() == Call.State.OutgoingRinging }
        assertTrue(svc.hasActiveCall())
        assertEquals("1002", svc.sip.currentCallPartyNumber())
        val conn = TelecomBridge.connection!!
        assertEquals(Connection.STATE_DIALING, conn.state)
        assertEquals("1002", PreferencesStore(app).lastDialed)
        // The far end answers, then hangs up: the Telecom connection follows.
        svc.core().currentCall!!.simulateRemoteAnswer()
        rule.waitUntil(5000) { conn.state == Connection.STATE_ACTIVE }
        svc.core().currentCall!!.simulateRemoteHangup()
        rule.waitUntil(5000) { !svc.hasActiveCall() }
        assertNull(TelecomBridge.connection)
    }

    @Test
    fun telecomRefusingTheCallDialsDirectly() {
        PhoneTestKit.storeAccount()
        val svc = service()
        telecom().setCallRequestMode(CallRequestMode.DENY_ALL)
        type("103")
        rule.onNodeWithContentDescription("Video call").performClick()
        rule.waitUntil(5000) { svc.sip.currentCallState() == Call.State.OutgoingRinging }
        assertEquals("103", svc.sip.currentCallPartyNumber())
        assertNull(TelecomBridge.connection)
    }

    @Test
    fun keypadEditsAndTheEmptyCall() {
        rule.onNodeWithText("0").performTouchInput { longClick() }
        type("4")
        rule.onNodeWithText("+4").assertIsDisplayed()
        rule.onNodeWithContentDescription("Delete").performClick()
        type("12")
        rule.onNodeWithText("+12").assertIsDisplayed()
        rule.onNodeWithContentDescription("Delete").performTouchInput { longClick() }
        rule.onNodeWithText("Enter a number").assertIsDisplayed()
        // Nothing typed: Call places nothing; with a last number, it comes back to the display.
        rule.onNodeWithContentDescription("Call").performClick()
        assertNull(shadowOf(rule.activity).nextStartedActivity)
        PreferencesStore(app).lastDialed = "1002"
        rule.onNodeWithContentDescription("Call").performClick()
        rule.onNodeWithText("1002").assertIsDisplayed()
        assertNull(shadowOf(rule.activity).nextStartedActivity)
        assertTrue(telecom().allOutgoingCalls.isEmpty())
    }
}
