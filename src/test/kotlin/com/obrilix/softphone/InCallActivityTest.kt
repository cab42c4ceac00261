/*
 * Drives the call screen under Robolectric the way a user would. Before each test the service is
 * bound and registered, then the engine simulates a call from extension 102 and the test clicks
 * Compose nodes, checking both the screen's uiState and the engine's Call. The binding in signIn
 * must finish before any helper runs, since ring reads the engine and Telecom through it. ring
 * launches InCallActivity from the intent that Telecom's incoming-UI callback starts; answered
 * builds on ring, and the transfer and picture-in-picture helpers build on answered. The main
 * looper is pumped through idleUntil or idleFor because the engine posts to it from its own
 * thread.
 */
package com.obrilix.softphone

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.IBinder
import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.obrilix.softphone.PhoneTestKit.app
import com.obrilix.softphone.PhoneTestKit.core
import com.obrilix.softphone.PhoneTestKit.idleUntil
import com.obrilix.softphone.PhoneTestKit.telecom
import com.obrilix.softphone.telecom.UcConnection
import com.obrilix.softphone.ui.AudioRoute
import com.obrilix.softphone.ui.CallPhase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.AudioDevice
import org.linphone.core.Call
import org.linphone.core.Core
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.AudioDeviceInfoBuilder
import java.time.Duration

/** Issue #5: the call screen, driven as a user would, on calls that 102 places to us (101). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h851dp")   // a phone's screen; Robolectric's default is 320x470dp
class InCallActivityTest {
    /**
     * The empty rule launches no activity itself; ring launches each InCallActivity through
     * ActivityScenario, and the rule finds whichever composition is on screen.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Set from the bind callback, which only runs while the main looper is idled, so signIn waits
     * on isInitialized before touching it.
     */
    private lateinit var svc: PhoneService
    /**
     * The engine behind svc, used to play the far end (incoming calls, answers, hangups) and to
     * read back what the engine actually did.
     */
    private lateinit var core: Core
    /**
     * Reassigned on every ring, so after a second call in one test it points at the newest
     * InCallActivity, not the first.
     */
    private lateinit var screen: InCallActivity
    /**
     * Null until the first ring; ring closes the previous scenario before launching the next, and
     * close handles the last one.
     */
    private var scenario: ActivityScenario<InCallActivity>? = null
    /**
     * A getter, so each read takes the current uiState value rather than one captured earlier in
     * the test.
     */
    private val state get() = screen.uiState.value

    @Before
    fun signIn() {
        // Stored before binding so the service finds an account when it starts and can register
        // with it.
        PhoneTestKit.storeAccount()
        // Bound as the dialer binds it; the call screen then binds the same service.
        app.bindService(Intent(app, PhoneService::class.java), object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                // The cast expects the service's local binder; the screen later binds the same
                // service and gets the same instance.
                svc = (binder as PhoneService.LocalBinder).service()
            }
            // Nothing to do: the service stays bound for the whole test.
            override fun onServiceDisconnected(name: ComponentName?) {}
        }, Context.BIND_AUTO_CREATE)
        // Waits for both the callback and SIP registration, so every test starts from a signed-in
        // service.
        idleUntil { ::svc.isInitialized && svc.sip.isRegistered() }
        // The PhoneTestKit extension reads SipManager's private engine field, idling until it is
        // non-null.
        core = svc.core()
    }

    /**
     * Only the last scenario is left open here; ring closed any earlier ones.
     */
    @After
    fun close() { scenario?.close() }

    /** 102 calls; Telecom asks for the app's incoming UI, whose intent opens the call screen. */
    private fun ring(video: Boolean = false, from: String = "sip:102@sip.provider.example"): Call {
        // Counting first lets the wait below notice this call arriving even when an earlier call
        // in the same test is still listed.
        val before = telecom().allIncomingCalls.size
        // The engine-side Call is returned so tests can play later far-end events on it.
        val call = core.simulateIncomingCall(from, video)
        idleUntil { telecom().allIncomingCalls.size > before }
        (telecom().allowIncomingCall(telecom().allIncomingCalls.last()) as UcConnection).onShowIncomingCallUi()
        // Closing the previous screen keeps a single call screen live at a time.
        scenario?.close()
        // The activity the Telecom callback started is taken from the shadow app's start queue and
        // launched for real; screen is captured inside onActivity.
        scenario = ActivityScenario.launch<InCallActivity>(shadowOf(app).nextStartedActivity).onActivity { screen = it }
        // Waiting for Incoming means tests only click once the screen shows the ringing call.
        idleUntil { state.phase == CallPhase.Incoming }
        return call
    }

    /**
     * With video asked for, the video answer button is used; that button exists only on a video
     * offer, as the first test checks.
     */
    private fun answered(video: Boolean = false): Call {
        val call = ring(video)
        rule.onNodeWithContentDescription(if (video) "Answer with video" else "Answer").performClick()
        // Active is the screen's phase once the engine has connected the answered call.
        idleUntil { state.phase == CallPhase.Active }
        return call
    }

    /**
     * Released is the engine's final call state, so this holds only once the call is fully gone,
     * not while it is still ending.
     */
    private fun ended(call: Call) = call.state == Call.State.Released

    /**
     * how is the label of the button that picks the transfer kind: "Transfer now" or "Consult
     * first" in these tests.
     */
    private fun transferTo(number: String, how: String) {
        rule.onNodeWithText("Transfer").performClick()
        rule.onNodeWithText("Number").performTextInput(number)
        rule.onNodeWithText(how).performClick()
    }

    /**
     * Two calls in one test: a video offer answered with video, then an audio offer declined.
     */
    @Test
    fun incomingCallAnswersWithVideoWhenOfferedOrDeclines() {
        val video = ring(video = true)
        rule.onNodeWithText("Incoming video call").assertIsDisplayed()
        rule.onNodeWithContentDescription("Answer with video").performClick()
        idleUntil { state.phase == CallPhase.Active }
        // Checks both the screen's flag and the engine's negotiated parameters, so the UI cannot
        // claim video the call lacks.
        assertTrue(state.video && video.currentParams.isVideoEnabled)
        video.simulateRemoteHangup()
        idleUntil { ended(video) }

        // The second ring closes the first scenario, so screen now refers to the new call screen.
        val audio = ring()
        rule.onNodeWithText("Incoming call").assertIsDisplayed()
        // An audio-only offer shows no video answer button.
        rule.onNodeWithContentDescription("Answer with video").assertDoesNotExist()
        rule.onNodeWithContentDescription("Decline").performClick()
        idleUntil { ended(audio) }
        // Declining closes the screen at once, with no delay.
        assertTrue(screen.isFinishing)
    }

    @Test
    fun callerNameComesFromTheDirectoryUnlessTheCallNamesThem() {
        // The incoming address carries no display name here, so the shown name has to come from
        // the directory lookup.
        ring()
        // 102 calls as a bare number; the directory (stubs/server) knows the extension.
        idleUntil { state.party == "Bob Chen" }
        rule.onNodeWithText("Bob Chen").assertIsDisplayed()
        rule.onNodeWithText("102").assertIsDisplayed()
        rule.onNodeWithContentDescription("Decline").performClick()
        idleUntil { core.calls.isEmpty() }

        // A caller that sends its own name keeps it: the lookup is only for a shown number.
        ring(from = "\"Robert\" <sip:102@sip.provider.example>")
        // Leaves the lookup time to run, so the check below would catch it if it replaced the name
        // the caller sent.
        Thread.sleep(500)
        // partyNumber is still parsed from the address when a name is sent, so it reads the bare
        // extension.
        idleUntil { state.partyNumber == "102" }
        assertEquals("Robert", state.party)
    }

    @Test
    fun hangUpFromTheScreenAndWhenTheFarEndEnds() {
        // First case: a hangup from this side closes the screen at once.
        val mine = answered()
        rule.onNodeWithContentDescription("Hang up").performClick()
        idleUntil { ended(mine) }
        assertTrue(screen.isFinishing)

        // Second case: the far end hangs up, and the screen stays up briefly to show the reason.
        val theirs = answered()
        theirs.simulateRemoteHangup()
        idleUntil { state.phase == CallPhase.Ended }
        // The reason stays on screen a moment before the screen closes.
        rule.onNodeWithText("Call ended").assertIsDisplayed()
        // Right after Ended is shown, the close has not run yet.
        assertFalse(screen.isFinishing)
        // Advancing the main looper's clock by 1800 ms lets the delayed close run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun muteHoldAndRecordFollowTheEngine() {
        // Each control is checked against the engine, not just against the label it toggles.
        val call = answered()
        rule.onNodeWithText("Mute").performClick()
        // The click only asks the engine to mute; the wait covers the engine applying it.
        idleUntil { svc.sip.isMuted() }
        // Both the screen's flag and the engine's microphone switch must agree.
        assertTrue(state.muted && !core.isMicEnabled)
        rule.onNodeWithText("Unmute").assertIsDisplayed()

        rule.onNodeWithText("Hold").performClick()
        // Paused is the engine's state for a call this side put on hold.
        idleUntil { call.state == Call.State.Paused }
        rule.onNodeWithText("On hold").assertIsDisplayed()
        rule.onNodeWithText("Resume").performClick()
        // Waits for both, because the engine can report the resumed stream before the screen has
        // moved back to Active.
        idleUntil { call.state == Call.State.StreamsRunning && state.phase == CallPhase.Active }
        assertFalse(state.held)
        rule.onNodeWithText("Hold").assertIsDisplayed()

        // Checked with no idleUntil: the flag and the call's recording parameter are expected to
        // be set by the time the click returns.
        rule.onNodeWithText("Record").performClick()
        assertTrue(state.recording && call.params.isRecording)
        rule.onNodeWithText("Recording").assertIsDisplayed()
    }

    /** SipManager applies the last route asked for within 120 ms. */
    private fun settleRoute() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))

    @Test
    fun audioRouteMenuListsTheOfferedRoutesAndSwitches() {
        // No headset is present at first, so only the built-in routes are offered.
        answered()
        // The route button is labelled with the current route, which starts as Phone; clicking it
        // opens the menu.
        rule.onNodeWithText("Phone").performClick()
        rule.onNodeWithText("Bluetooth").assertDoesNotExist()
        // Picking a route starts the 120 ms wait, which settleRoute then passes.
        rule.onNodeWithText("Speaker").performClick()
        settleRoute()
        // The engine's output device is the ground truth; the screen's route is checked after it.
        idleUntil { core.outputAudioDevice.type == AudioDevice.Type.Speaker }
        assertEquals(AudioRoute.SPEAKER, state.route)
        assertTrue(state.speakerOn)

        // A headset connects: SipManager moves the call to it and the menu offers it, checked.
        val headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build()
        // A Bluetooth SCO device appears as an available communication device on the shadow
        // AudioManager, as a connecting headset would.
        shadowOf(app.getSystemService(AudioManager::class.java)).addAvailableCommunicationDevice(headset, true)
        // No click here: the route moves to Bluetooth on its own.
        idleUntil { state.route == AudioRoute.BLUETOOTH }
        // The button and the menu name the headset as Android names it.
        rule.onNodeWithText(state.btName).performClick()
        // Two nodes carry the name once the menu is open: the route button and the menu entry.
        rule.onAllNodesWithText(state.btName).assertCountEquals(2)
        // The check mark beside the current route in the menu.
        rule.onNodeWithContentDescription("Selected").assertIsDisplayed()
        rule.onNodeWithText("Phone").performClick()
        settleRoute()
        // Going back to Phone puts the engine on the earpiece.
        idleUntil { core.outputAudioDevice.type == AudioDevice.Type.Earpiece && state.route == AudioRoute.PHONE }
    }

    @Test
    fun keypadSendsDigitsDuringTheCall() {
        // Digits are sent during an answered call.
        answered()
        rule.onNodeWithText("Keypad").performClick()
        "1#".forEach { rule.onNodeWithText(it.toString()).performClick() }
        // The typed digits collect in one display line above the keypad.
        rule.onNodeWithText("1#").assertIsDisplayed()
        rule.onNodeWithContentDescription("Hide keypad").performClick()
        // Hiding the keypad brings back the controls, with the Keypad button among them.
        rule.onNodeWithText("Keypad").assertIsDisplayed()
    }

    @Test
    fun blindTransferEndsOurLeg() {
        // A blind transfer hands the call on and drops this side's leg.
        val call = answered()
        transferTo("103", "Transfer now")
        idleUntil { ended(call) }
        // The screen reports Ended as well, not only the engine.
        assertEquals(CallPhase.Ended, state.phase)
    }

    @Test
    fun attendedTransferConsultsSwapsCancelsAndCompletes() {
        // One test walks every consult step: ring, answer, swap, cancel, an unreached leg, and
        // completion.
        val main = answered()
        transferTo("103", "Consult first")
        // consultPhase is a plain string; this test sees "ringing", "connected", "failed" and
        // null.
        idleUntil { state.consultPhase == "ringing" }
        rule.onNodeWithText("103 is ringing").assertIsDisplayed()
        // The consult leg is the only call that isn't main; single fails if there are none or
        // several.
        val consult = core.calls.single { it !== main }
        consult.simulateRemoteAnswer()
        // Once 103 answers, main is put on hold by the engine.
        idleUntil { state.consultPhase == "connected" && main.state == Call.State.Paused }
        assertTrue(state.held)
        rule.onNodeWithText("Talking to 103").assertIsDisplayed()
        // Swap resumes main and puts the consult leg on hold, which the "103 on hold" text shows.
        rule.onNodeWithText("Swap").performClick()
        idleUntil { main.state == Call.State.StreamsRunning && !state.consultActive }
        assertFalse(state.held)
        rule.onNodeWithText("103 on hold").assertIsDisplayed()
        // Cancel drops the consult leg; the first call runs on and is no longer shown held.
        rule.onNodeWithText("Cancel").performClick()
        // Cancelling ends the consult call and clears consultPhase back to null.
        idleUntil { ended(consult) && state.consultPhase == null }
        assertFalse(state.held)
        assertEquals(Call.State.StreamsRunning, main.state)
        assertEquals(CallPhase.Active, state.phase)
        // A consult leg that can't be reached ends alone; the first call stays, held.
        transferTo("103", "Consult first")
        // A second consult starts from the running main call.
        idleUntil { state.consultPhase == "ringing" }
        // Taken again because the previous consult call has ended.
        val unreached = core.calls.single { it !== main }
        unreached.simulateRemoteHangup()
        idleUntil { ended(unreached) && state.consultPhase == "failed" }
        // The screen stays in Held, because main is still paused after the failed consult.
        assertEquals(CallPhase.Held, state.phase)

        // A third consult, this time completed.
        transferTo("103", "Consult first")
        idleUntil { state.consultPhase == "ringing" }
        core.calls.single { it !== main }.simulateRemoteAnswer()
        idleUntil { state.consultPhase == "connected" }
        // Completing joins the two far ends and drops both of this side's legs, so the engine
        // holds no calls.
        rule.onNodeWithText("Complete").performClick()
        idleUntil { core.calls.isEmpty() }
        assertNull(state.consultPhase)
        // The screen ends along with the legs, with no consult state left behind.
        assertEquals(CallPhase.Ended, state.phase)
    }

    @Test
    fun videoTurnsOnFromTheAudioScreen() {
        // The call is answered as audio only and upgraded from the screen.
        val call = answered()
        rule.onNodeWithText("Video").performClick()
        // The screen's flag first, then the engine's parameters.
        idleUntil { state.video }
        assertTrue(call.currentParams.isVideoEnabled)
        // The video stage replaces the audio controls.
        rule.onNodeWithText("Keypad").assertDoesNotExist()
        // The camera toggle belongs to the video stage.
        rule.onNodeWithContentDescription("Camera off").assertIsDisplayed()
    }

    /** The PiP window's button [code] (InCallActivity.pipAction), pressed as the system presses it. */
    private fun pipButton(code: Int) = PendingIntent.getBroadcast(
        app, code + 100, Intent("${app.packageName}.PIP_ACTION").setPackage(app.packageName),
        PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
    ).send()

    /**
     * Turns on the picture-in-picture system feature before answering, so the activity may enter
     * the window; with video answered, Back enters picture-in-picture.
     */
    private fun enterPipWithBack() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        answered(video = true)
        // The call is answered with video, so the screen is showing its video stage.
        rule.waitForIdle()   // the stage is on, and CallRoot has told the activity
        // Back is pressed through the dispatcher, as the system's Back gesture does.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // Entering is synchronous under Robolectric, so the mode is set straight after Back.
        assertTrue(screen.isInPictureInPictureMode)
        // The system then tells the activity it is in the window.
        scenario!!.onActivity { it.onPictureInPictureModeChanged(true, Configuration()) }
        // Both the activity's own pip flag and CallPip's global are set once the change is
        // reported.
        assertTrue(screen.pip.value && CallPip.active)
    }

    @Test
    fun pictureInPictureMutesShowsTheAudioCardAndHangsUp() {
        enterPipWithBack()
        // The only call at this point is the answered one.
        val call = core.calls.single()
        // Button 1 mutes, as the wait below shows; button 2 hangs up.
        pipButton(1)
        idleUntil { svc.sip.isMuted() && state.muted }
        // The call drops to audio while in the window: the card shows who it is with.
        svc.sip.setVideoEnabled(false)
        // Without video the window shows an audio card instead of the picture.
        idleUntil { !state.video }
        // The card shows the caller's directory name.
        rule.onNodeWithText("Bob Chen").assertIsDisplayed()
        pipButton(2)
        idleUntil { ended(call) }
        // Hanging up from the window closes the screen.
        assertTrue(screen.isFinishing)
    }

    @Test
    fun closingThePictureInPictureWindowStopsTheCameraAndKeepsTheCall() {
        // Leaving picture-in-picture while stopped is how this test has the window closed rather
        // than expanded.
        enterPipWithBack()
        // Stopping the activity first, then reporting that the mode ended, is the order in which a
        // closed window arrives.
        scenario!!.moveToState(Lifecycle.State.CREATED)
        scenario!!.onActivity { it.onPictureInPictureModeChanged(false, Configuration()) }
        // The camera stops on the engine side.
        idleUntil { !svc.sip.cameraOn() }
        // The screen finishes, and CallPip reports that it is closing.
        assertTrue(screen.isFinishing && CallPip.closingNow())
        assertFalse(state.cameraOn)
        // The call itself goes on in the service.
        assertTrue(svc.hasActiveCall())
    }
}
