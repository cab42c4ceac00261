/*
 * Tests PhoneService without any screen bound. startService builds it through Robolectric's
 * ServiceController with an account stored, registers its binder so later bindings get this
 * instance, and waits for SIP registration. Incoming calls are simulated on the engine and then
 * driven through Robolectric's TelecomManager and the app's UcConnection, while push messages go
 * straight into PushMessagingService. The last test reads CallHistoryStore after an outgoing call
 * and a missed one, and stop destroys each test's service.
 */
package com.obrilix.softphone

import android.app.NotificationManager
import android.content.ComponentName
import android.telecom.Connection
import com.google.firebase.messaging.RemoteMessage
import com.obrilix.softphone.PhoneTestKit.app
import com.obrilix.softphone.PhoneTestKit.core
import com.obrilix.softphone.PhoneTestKit.idleUntil
import com.obrilix.softphone.PhoneTestKit.telecom
import com.obrilix.softphone.push.PushMessagingService
import com.obrilix.softphone.telecom.TelecomBridge
import com.obrilix.softphone.telecom.UcConnection
import com.obrilix.softphone.ui.CallPhase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.Call
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Issue #4 from the service's side: incoming calls through Telecom, push wake, call history. */
@RunWith(RobolectricTestRunner::class)
class PhoneServiceTest {

    /**
     * Kept so stop can destroy the service after each test; it stays null in tests that never
     * start one.
     */
    private var controller: ServiceController<PhoneService>? = null
    /**
     * A getter, so every use asks the current application for the manager.
     */
    private val nm get() = app.getSystemService(NotificationManager::class.java)

    /**
     * The intent is null for a plain start; the push test passes the wake intent the push handler
     * sent.
     */
    private fun startService(intent: android.content.Intent? = null): PhoneService {
        PhoneTestKit.storeAccount()
        // create, then startCommand with flags 0 and start id 1, as the system starts a service.
        val c = Robolectric.buildService(PhoneService::class.java, intent).create().startCommand(0, 1)
        controller = c
        // Screens that bind the service get this instance, as on a device.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PhoneService::class.java), c.get().onBind(null))
        // Registration has to finish first: the simulated calls below need a registered account.
        idleUntil { c.get().sip.isRegistered() }
        return c.get()
    }

    /**
     * Named like the class so calls read as a constructor; the given pairs become the message's
     * data.
     */
    private fun RemoteMessage(vararg data: Pair<String, String>) =
        RemoteMessage.Builder("softphone@fcm.googleapis.com").setData(mapOf(*data)).build()

    @After
    fun stop() { controller?.destroy() }

    /**
     * Walks one incoming call through Telecom: ringing, the incoming screen, an answer from the
     * system, a hold, and the far end hanging up.
     */
    @Test
    fun incomingCallRingsThroughTelecomAndOpensTheIncomingScreen() {
        val svc = startService()
        svc.core().simulateIncomingCall("sip:102@sip.provider.example", false)
        idleUntil { telecom().allIncomingCalls.isNotEmpty() }
        // Telecom accepts the call and asks for the app's incoming UI, as Android does.
        val conn = telecom().allowIncomingCall(telecom().onlyIncomingCall) as UcConnection
        // The connection Telecom created is the one the bridge holds.
        assertSame(conn, TelecomBridge.connection)
        assertEquals(Connection.STATE_RINGING, conn.state)
        // Telecom's request for the incoming UI starts InCallActivity.
        conn.onShowIncomingCallUi()
        val open = shadowOf(app).nextStartedActivity
        assertEquals(InCallActivity::class.java.name, open.component?.className)
        assertTrue(open.getBooleanExtra(InCallActivity.EXTRA_INCOMING, false))
        // The caller is passed as the bare extension, not the SIP address.
        assertEquals("102", open.getStringExtra(InCallActivity.EXTRA_FROM))
        // Exactly one ringing notification, on the incoming channel.
        val ring = shadowOf(nm).allNotifications.single { it.channelId == SoftphoneApp.CHANNEL_INCOMING }
        assertNotNull(ring.fullScreenIntent)
        // The Answer action's intent carries the answer flag for the call screen.
        val answer = shadowOf(ring.actions.single { it.title == "Answer" }.actionIntent).savedIntent
        assertTrue(answer.getBooleanExtra(InCallActivity.EXTRA_ANSWER, false))
        // The activity is built from the started intent so the screen runs while the system
        // answers.
        val screen = Robolectric.buildActivity(InCallActivity::class.java, open).setup().get()
        idleUntil { screen.uiState.value.phase == CallPhase.Incoming }
        // Answered from the system: SIP connects, the connection goes active, the ring stops.
        conn.onAnswer()
        // Answering through the connection connects the SIP call.
        idleUntil { svc.sip.currentCallState() == Call.State.StreamsRunning }
        assertEquals(Connection.STATE_ACTIVE, conn.state)
        // The ringing notification is removed once the call is answered.
        assertTrue(shadowOf(nm).allNotifications.none { it.channelId == SoftphoneApp.CHANNEL_INCOMING })
        // Holding through the connection pauses the SIP call.
        conn.onHold()
        idleUntil { svc.sip.currentCallState() == Call.State.Paused }
        svc.core().calls.single().simulateRemoteHangup()
        idleUntil { !svc.hasActiveCall() }
        assertNull(TelecomBridge.connection)
        // The connection reports itself disconnected after the bridge lets go of it.
        assertEquals(Connection.STATE_DISCONNECTED, conn.state)
    }

    @Test
    fun telecomRefusingAnIncomingCallShowsTheAppsOwnScreen() {
        val svc = startService()
        // DENY_ALL makes Telecom refuse the incoming call.
        telecom().setCallRequestMode(org.robolectric.shadows.ShadowTelecomManager.CallRequestMode.DENY_ALL)
        svc.core().simulateIncomingCall("sip:103@sip.provider.example", false)
        // With Telecom refusing, the service opens its own screen directly.
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("103", shadowOf(app).nextStartedActivity.getStringExtra(InCallActivity.EXTRA_FROM))
        // No Telecom connection exists for this call.
        assertNull(TelecomBridge.connection)
    }

    @Test
    fun callPushWakesTheServiceInTheForegroundAndTheCallRings() {
        val push = Robolectric.buildService(PushMessagingService::class.java).create().get()
        // A call push carries the type and the caller.
        push.onMessageReceived(RemoteMessage("type" to "call", "from" to "102"))
        // The push handler starts PhoneService rather than handling the call itself.
        val wake = shadowOf(app).nextStartedService
        assertEquals(PhoneService::class.java.name, wake.component?.className)
        assertEquals(PhoneService.ACTION_PUSH_WAKE, wake.action)
        // The wake intent is delivered to the service as its start command.
        val svc = startService(wake)
        // A push wake puts the service in the foreground on the service channel.
        assertEquals(SoftphoneApp.CHANNEL_SERVICE, shadowOf(svc).lastForegroundNotification.channelId)
        svc.core().simulateIncomingCall("sip:102@sip.provider.example", false)
        idleUntil { telecom().allIncomingCalls.isNotEmpty() }
        // Telecom's incoming call carries the party number in its extras under the "tvuc_party"
        // key.
        assertEquals("102", telecom().onlyIncomingCall.extras.getString("tvuc_party"))
    }

    @Test
    fun messagePushPostsANotificationThatOpensTheApp() {
        val push = Robolectric.buildService(PushMessagingService::class.java).create().get()
        // A message push carries a title, body and conversation id.
        push.onMessageReceived(RemoteMessage("type" to "message", "title" to "Bob Chen", "body" to "Hi", "convId" to "12"))
        // The notification is read back by its id.
        val n = shadowOf(nm).getNotification(7412)
        assertEquals("Bob Chen", shadowOf(n).contentTitle)
        assertEquals("Hi", shadowOf(n).contentText)
        // Tapping it opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component?.className)
        // A message push starts no service.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun endedCallsAreRecordedForRecents() {
        val svc = startService()
        // Dials the way the Telecom path would, with video off.
        svc.dialFromTelecom("1002", false)
        idleUntil { svc.sip.currentCallState() == Call.State.OutgoingRinging }
        svc.core().currentCall!!.simulateRemoteAnswer()
        idleUntil { svc.sip.currentCallState() == Call.State.StreamsRunning }
        // Keeps the call up long enough for the duration check below to be at least 30 ms.
        Thread.sleep(30)
        svc.core().currentCall!!.simulateRemoteHangup()
        idleUntil { !svc.hasActiveCall() }
        // Hung up before answering, so the call counts as missed with no duration.
        svc.core().simulateIncomingCall("sip:103@sip.provider.example", false).simulateRemoteHangup()
        // callsNb reaching zero means both calls have finished in the engine.
        idleUntil { svc.core().callsNb == 0 }
        // The later call comes first in the list, so the missed one destructures first.
        val (missed, outgoing) = CallHistoryStore(app).list()
        assertEquals(CallHistoryStore.Direction.Missed, missed.direction)
        assertEquals("103", missed.number)
        assertEquals(0L, missed.durationMs)
        assertEquals(CallHistoryStore.Direction.Outgoing, outgoing.direction)
        // dialTarget keeps the number as it was dialed.
        assertEquals("1002", outgoing.dialTarget)
        assertTrue(outgoing.durationMs >= 30 && outgoing.startedAt <= System.currentTimeMillis())
        // The recorded end reason names the remote side.
        assertEquals("Call ended by the remote side", outgoing.ended)
        // Exactly the two calls are recorded, with no duplicate for the outgoing one.
        assertEquals(2, CallHistoryStore(app).list().size)
    }
}
