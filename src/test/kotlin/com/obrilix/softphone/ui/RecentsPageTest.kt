/*
 * Drives MainActivity under Robolectric through one missed incoming call and one answered outgoing
 * call, then checks what the Recents tab lists and what tapping a row does. The remote side is
 * played through the core's simulate methods, and each step waits with idleUntil, because the
 * core's state changes and the history writes arrive later. Expected rows are rebuilt from
 * CallHistoryStore entries with the same text format the screen uses, so dates need no fixing.
 * Each check of the list follows comeBack, which puts the activity back in front.
 */
package com.obrilix.softphone.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.Lifecycle
import com.obrilix.softphone.CallHistoryStore
import com.obrilix.softphone.InCallActivity
import com.obrilix.softphone.MainActivity
import com.obrilix.softphone.PhoneTestKit
import com.obrilix.softphone.PhoneTestKit.app
import com.obrilix.softphone.PhoneTestKit.core
import com.obrilix.softphone.PhoneTestKit.idleUntil
import com.obrilix.softphone.PhoneTestKit.telecom
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.Call
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Issue #8: the Recents tab, filled by the calls the app makes and misses (PhoneService records them). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RecentsPageTest {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** Back from the call screen: the activity resumes. */
    private fun comeBack() {
        // Dropping to STARTED pauses the activity and RESUMED resumes it, the same steps as
        // returning from another screen.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
    }

    /**
     * A new store on each call reads whatever the service has saved so far; the test below relies
     * on list() giving newest first.
     */
    private fun history() = CallHistoryStore(app).list()

    /**
     * Expected detail text of a row, e.g. number 103, started on Jan 5 at 09:07, 1 s long gives
     * "Ext 103 · Jan 5, 09:07 · 1s"; the pattern and locale must match the UI's or the text
     * lookups fail.
     */
    private fun line(e: CallHistoryStore.Entry, seconds: Int) =
        "Ext ${e.number} · ${SimpleDateFormat("MMM d, HH:mm", Locale.getDefault()).format(Date(e.startedAt))} · ${seconds}s"

    @Test
    fun listsMissedAndMadeCallsNewestFirstTapFillsAndRedials() {
        PhoneTestKit.storeAccount()
        // The service is bound after the activity starts, so it is null at first.
        idleUntil { rule.activity.service != null }
        val svc = rule.activity.service!!
        svc.sip.refreshAccount()
        // Registration is reported through the core's listeners after refreshAccount returns, not
        // during it.
        idleUntil { svc.sip.isRegistered() }
        // Lets the shadow telecom manager accept the app's incoming and outgoing call requests.
        telecom().setCallRequestMode(CallRequestMode.ALLOW_ALL)
        rule.onNodeWithText("Recents").performClick()
        rule.onNodeWithText("No calls yet.").assertIsDisplayed()

        // Carol rings and gives up: a missed call, listed by her name once the app is back in front.
        val ringing = svc.core().simulateIncomingCall("\"Carol Diaz\" <sip:103@sip.provider.example>", false)
        // Waits until the service has seen the call ring before the remote hangup is scheduled.
        idleUntil { svc.sip.currentCallState() == Call.State.IncomingReceived }
        ringing.simulateRemoteHangup()
        // The entry is written after the hangup is reported.
        idleUntil { history().size == 1 }
        comeBack()
        rule.onNodeWithText("No calls yet.").assertDoesNotExist()
        // A call that was never answered lasts 0 s.
        rule.onNodeWithText(line(history()[0], 0)).assertIsDisplayed()

        // Redial calls her number (Entry.dialTarget), not the name shown; she answers for a second.
        rule.onNodeWithContentDescription("Call").performClick()
        val open = shadowOf(rule.activity).nextStartedActivity
        assertEquals(InCallActivity::class.java.name, open.component?.className)
        // The extra holds the user part of her address, not her display name.
        assertEquals("103", open.getStringExtra(InCallActivity.EXTRA_TO))
        idleUntil { svc.sip.currentCallState() == Call.State.OutgoingRinging }
        svc.core().currentCall!!.simulateRemoteAnswer()
        idleUntil { svc.sip.currentCallState() == Call.State.StreamsRunning }
        // Real time passes just over one second, so the made call's row reads 1s.
        Thread.sleep(1100)
        svc.core().currentCall!!.simulateRemoteHangup()
        idleUntil { history().size == 2 }
        comeBack()

        // Newest first: the call just made (1 s), then the missed one (0 s).
        val (made, missed) = history()
        assertEquals(CallHistoryStore.Direction.Outgoing, made.direction)
        assertEquals(CallHistoryStore.Direction.Missed, missed.direction)
        // Each matching node is one row; its Text values are the party line, then the detail line,
        // in screen order.
        val rows = rule.onAllNodesWithText("Ext 103", substring = true).fetchSemanticsNodes()
            .map { it.config.getOrNull(SemanticsProperties.Text)!!.map { t -> t.text } }
        assertEquals(listOf(listOf(made.party, line(made, 1)), listOf("Carol Diaz", line(missed, 0))), rows)

        // Tapping a row fills its number and returns to the dialer.
        rule.onNode(hasText("Carol Diaz") and hasClickAction()).performClick()
        // The dialer now shows the number, and neither the empty-list text nor her name is on
        // screen, so the tab has changed.
        rule.onNodeWithText("103").assertIsDisplayed()
        rule.onNodeWithText("No calls yet.").assertDoesNotExist()
        rule.onNodeWithText("Carol Diaz").assertDoesNotExist()
    }
}
