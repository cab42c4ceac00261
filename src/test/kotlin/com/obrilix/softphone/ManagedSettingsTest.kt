/*
 * Launches MainActivity with a control secret already stored and checks that Settings shows the
 * managed lock and the enrolment, with Pair and Save disabled. The RuleChain sets the order: the
 * ExternalResource writes the preference before the compose rule launches the activity, so the
 * activity starts as a managed phone.
 */
package com.obrilix.softphone

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A managed phone (one holding a control secret): its account can't be changed from Settings. */
@RunWith(RobolectricTestRunner::class)
class ManagedSettingsTest {
    /**
     * Not a rule of its own: the chain below registers it, so it runs inside the preference setup.
     */
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // Written to the same application's preferences that the activity reads when it starts.
        override fun before() { PreferencesStore(PhoneTestKit.app).controlSecret = "managed-secret" }
    }).around(rule)

    @Test
    fun settingsShowTheLockAndControlStatus() {
        // Waits up to five seconds for the bound service's control object, which the enrolment
        // status depends on.
        rule.waitUntil(5000) { rule.activity.service?.control != null }
        rule.onNodeWithContentDescription("Connect").performClick()
        rule.onNodeWithText("This phone is managed by your organisation, which sets its account.").assertExists()
        rule.onNodeWithText("Device control: enrolled").assertExists()
        // Scrolled into view first, since these buttons sit below the top of the settings.
        rule.onNodeWithText("Pair").performScrollTo().assertIsNotEnabled()
        rule.onNodeWithText("Save").performScrollTo().assertIsNotEnabled()
    }
}
