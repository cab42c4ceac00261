package com.obrilix.softphone.messaging

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.obrilix.softphone.MainActivity
import com.obrilix.softphone.PhoneTestKit
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement

/** Tab 3 of MainActivity against stubs/server: 101 (Alice) in the app, 102 (Bob) through the API. */
abstract class ChatTabTest {
    protected val rule = createAndroidComposeRule<MainActivity>()

    // The account is stored before the launch, as pairing leaves it, except in the test that goes without.
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(TestRule { base, d ->
        object : Statement() {
            override fun evaluate() {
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
    protected fun waitText(t: String, sub: Boolean = false) = rule.waitUntil(10_000) { has(t, sub) }
    protected fun waitGone(t: String) = rule.waitUntil(10_000) { !has(t) }
    protected fun waitFor(cond: () -> Boolean) = rule.waitUntil(10_000, cond)
    protected fun click(t: String) = rule.onNodeWithText(t).performClick()
    protected fun clickDesc(d: String) = rule.onNodeWithContentDescription(d).performClick()
    protected fun longPress(t: String) = rule.onNodeWithText(t).performTouchInput { longClick() }
    protected fun type(t: String) = rule.onNode(hasSetTextAction()).performTextInput(t)

    /** Tab 3, once boot has loaded the contacts. */
    protected fun openChats() {
        click("Messages")
        waitText("Chats")
        waitFor { vm().contacts.value.isNotEmpty() }
    }

    protected fun openChat(title: String) {
        waitText(title)
        click(title)
        waitFor { vm().activeConv.value != null && has("Message") }
    }
}
