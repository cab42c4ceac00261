package com.obrilix.softphone

import android.os.Looper
import android.view.TextureView
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.obrilix.softphone.PhoneTestKit.app
import com.obrilix.softphone.PhoneTestKit.core
import com.obrilix.softphone.PhoneTestKit.idleUntil
import com.obrilix.softphone.PhoneTestKit.telecom
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.linphone.core.AudioDevice
import org.linphone.core.Call
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Issue #6: video calls, group calls against stubs/server's call control, and media quality. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")   // a phone-sized screen, so the whole dialer and stage show
class VideoGroupQualityTest {

    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() { PhoneTestKit.storeAccount() }   // real service binding, signed in
    }).around(rule)

    private var callScreen: ActivityScenario<InCallActivity>? = null

    @After
    fun closeCallScreen() {
        callScreen?.close()
        callScreen = null
    }

    /** Dials 102 from the dialer, opens the call screen the dialer starts, and Bob answers. */
    private fun callBob(video: Boolean): PhoneService {
        until { rule.activity.service != null }
        val svc = rule.activity.service!!
        telecom().setCallRequestMode(CallRequestMode.DENY_ALL)
        "102".forEach { rule.onNodeWithText(it.toString()).performClick() }
        rule.onNodeWithContentDescription(if (video) "Video call" else "Call").performClick()
        // The dialer asked for permissions at start; the call screen is the last activity started.
        val open = generateSequence { shadowOf(rule.activity).nextStartedActivity }
            .first { it.component?.className == InCallActivity::class.java.name }
        callScreen = ActivityScenario.launch(open)
        until { svc.sip.currentCallState() == Call.State.OutgoingRinging }
        svc.core().currentCall!!.simulateRemoteAnswer()
        until { svc.sip.currentCallState() == Call.State.StreamsRunning }
        return svc
    }

    /** Runs the app (main looper, compositions) until [cond] holds; the engine and the server answer meanwhile. */
    private fun until(cond: () -> Boolean) = idleUntil(10_000) {
        rule.waitForIdle()
        cond()
    }

    /** Lets [ms] of device time pass: the screen's polls and the engine's 1 Hz sampler run. */
    private fun pass(ms: Long) {
        for (t in 0 until ms step 500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(20)
        }
    }

    @Test
    fun videoCallRunsOnTheStageWithItsWindowsBound() {
        val svc = callBob(video = true)
        val core = svc.core()
        // The stage binds the remote and preview windows through SipManager.setVideoWindows.
        until { core.nativeVideoWindowId is TextureView && core.nativePreviewWindowId is TextureView }
        assertTrue(core.isVideoPreviewEnabled)
        until { rule.onAllNodesWithText("Bob Chen").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Video · HD").assertIsDisplayed()
        rule.onNodeWithText("BC").assertIsDisplayed()

        // Camera off keeps the stage but drops our preview window.
        rule.onNodeWithContentDescription("Camera off").performClick()
        until { core.nativePreviewWindowId == null && !core.isVideoCaptureEnabled }
        rule.onNodeWithContentDescription("Camera on").performClick()
        until { core.nativePreviewWindowId is TextureView }
        rule.onNodeWithContentDescription("Switch camera").performClick()
        until { core.videoDevice == "BackCamera" }
        rule.onNodeWithContentDescription("Mute").performClick()
        until { !core.isMicEnabled }
        rule.onNodeWithContentDescription("Unmute").assertIsDisplayed()
        rule.onNodeWithContentDescription("Speaker").performClick()
        pass(500)   // the route is applied after a short debounce
        until { core.outputAudioDevice?.type == AudioDevice.Type.Speaker }

        // Video off goes back to the audio screen and unbinds both windows.
        rule.onNodeWithContentDescription("Audio only").performClick()
        until { core.nativeVideoWindowId == null && core.nativePreviewWindowId == null }
        rule.onNodeWithText("Hold").assertIsDisplayed()
        // The audio screen turns video back on; the stage comes back and hangs up.
        rule.onNodeWithText("Video").performClick()
        until { core.nativeVideoWindowId is TextureView }
        rule.onNodeWithContentDescription("Hang up").performClick()
        until { !svc.hasActiveCall() }
        // The screen finished; as Android destroys it, the stage leaves and unbinds the windows.
        callScreen!!.onActivity { assertTrue(it.isFinishing) }
        closeCallScreen()
        until { core.nativeVideoWindowId == null && !core.isVideoPreviewEnabled }
    }

    @Test
    fun groupCallAddsRemovesAndEndsThroughCallControl() {
        val svc = callBob(video = false)
        // The first poll of the conference finds no group but a server that runs them.
        pass(6500)
        until { rule.onAllNodesWithText("Add").fetchSemanticsNodes().isNotEmpty() }
        val shown = ShadowToast.shownToastCount()

        // Carol is on do-not-disturb: nobody joined, so her failure is told once.
        rule.onNodeWithText("Add").performClick()
        until { rule.onAllNodesWithText("Carol Diaz").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Carol Diaz").performClick()
        until { ShadowToast.showedToast("Carol Diaz: do not disturb") }
        pass(6500)
        rule.waitForIdle()
        assertEquals(shown + 2, ShadowToast.shownToastCount())   // "Calling Carol Diaz…" and the failure

        // A typed number rings, joins, and shows in the roster.
        rule.onNodeWithText("Add").performClick()
        rule.onNode(hasSetTextAction() and hasText("Name, extension or number")).performTextInput("+15550123")
        rule.onNodeWithText("Call +15550123").performClick()
        until { rule.onAllNodesWithText("Calling…").fetchSemanticsNodes().isNotEmpty() }
        Thread.sleep(3200)   // the far end answers after 3 s
        pass(2500)
        until { rule.onAllNodesWithText("In the call").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("You · host").performScrollTo().assertIsDisplayed()

        // The host removes them, after the confirm.
        rule.onNodeWithContentDescription("Remove +15550123").performScrollTo().performClick()
        rule.onNodeWithText("Remove").performClick()
        until { rule.onAllNodesWithText("Removed").fetchSemanticsNodes().isNotEmpty() }

        // The host's hang-up ends the call for everyone on the server, then locally.
        val callId = svc.sip.currentCallSipId()!!
        rule.onNodeWithContentDescription("Hang up").performClick()
        until { !svc.hasActiveCall() }
        val after = CallControlClient(app).conference(callId) as CallControlClient.Result.Ok
        assertTrue(after.value.group!!.ended)
    }

    @Test
    fun qualityChipOpensDiagnosticsWhereTheEchoCancellerIsChosen() {
        val svc = callBob(video = true)
        // The stand-in engine measures nothing, so no audio arrives: the tier falls step by step
        // to Critical and the engine pauses our video, which the stage tells.
        for (i in 0 until 40) {
            if (svc.sip.videoPausedByNetwork()) break
            pass(1000)
        }
        pass(2000)
        rule.onNodeWithText("Video paused: weak network · HD").assertIsDisplayed()
        rule.onNodeWithText("Critical").performClick()

        // The sheet's list is the one scrollable list on screen.
        val sheet = rule.onNode(hasScrollToNodeAction())
        sheet.performScrollToNode(hasText("Video paused: connection critical, audio continues"))
        sheet.performScrollToNode(hasText("WebRTC AEC"))
        rule.onNodeWithText("WebRTC AEC").performClick()
        until { PreferencesStore(app).aecChoice == "WEBRTC_AEC" }

        // After the call, the dialer's Diagnostics opens the same sheet with the choice kept.
        svc.core().currentCall!!.simulateRemoteHangup()
        until { !svc.hasActiveCall() }
        closeCallScreen()
        rule.onNodeWithText("AM").performClick()
        rule.onNodeWithText("Media quality").performClick()
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("WebRTC AEC"))
        rule.onNodeWithText("WebRTC AEC").assertIsSelected()
    }
}
