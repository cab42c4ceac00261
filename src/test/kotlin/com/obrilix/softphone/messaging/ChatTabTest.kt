package com.obrilix.softphone.messaging

import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.obrilix.softphone.MainActivity
import com.obrilix.softphone.PhoneTestKit
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/** Tab 3 of MainActivity against stubs/server: 101 (Alice) in the app, 102 (Bob) through the API. */
abstract class ChatTabTest {
    protected val rule = createAndroidComposeRule<MainActivity>()

    // The account is stored before the launch, as pairing leaves it, except in the test that goes without.
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(TestRule { base, d ->
        object : Statement() {
            override fun evaluate() {
                PhoneTestKit.app   // real service binding, as MainActivityTest has it
                PhoneTestKit.freshViewModelFactory()
                if (!d.methodName.startsWith("withoutAccount")) PhoneTestKit.storeAccount()
                base.evaluate()
            }
        }
    }).around(rule)

    /** Makes this run's texts unique: the stub server keeps its state across tests. */
    protected val n = System.nanoTime().toString().takeLast(7)
    protected val bob by lazy { StubUser("102", "bob-sip-102") }
    protected val carol by lazy { StubUser("103", "carol-sip-103") }

    protected fun vm() = ViewModelProvider(rule.activity)[MessagingViewModel::class.java]
    protected fun has(t: String, sub: Boolean = false) = rule.onAllNodesWithText(t, substring = sub).fetchSemanticsNodes().isNotEmpty()
    protected fun waitText(t: String, sub: Boolean = false) = rule.waitUntil(20_000) { has(t, sub) }
    protected fun waitGone(t: String) = rule.waitUntil(20_000) { !has(t) }
    // Socket events reach the view model through the main looper, which only node lookups idle.
    protected fun waitFor(cond: () -> Boolean) = rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }
    protected fun click(t: String) = rule.onNodeWithText(t).performClick()
    protected fun clickDesc(d: String) = rule.onNodeWithContentDescription(d).performClick()
    protected fun longPress(t: String) = show(t).performTouchInput { longClick() }
    /**
     * Waits until the list that holds [t] can be scrolled to it on the screen: the screen is small,
     * lists grow over the run, and the model may be ahead of what is drawn.
     */
    protected fun show(t: String): SemanticsNodeInteraction {
        rule.waitUntil(20_000) {
            runCatching { rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(t)) }.isSuccess
        }
        return rule.onNodeWithText(t)
    }
    protected fun type(t: String) = rule.onNode(hasSetTextAction()).performTextInput(t)

    /** Tab 3, once boot has loaded the contacts. */
    protected fun openChats() {
        click("Messages")
        waitText("Chats")
        waitFor { vm().contacts.value.isNotEmpty() && vm().conversations.value.isNotEmpty() }
    }

    protected fun openChat(title: String) {
        show(title).performClick()
        waitFor { vm().activeConv.value != null && has("Message") }
    }
}
