/*
 * Renders the body of whichever bottom-bar tab the shared tab state selects, wiring each page's
 * callbacks back into MainActivity's mutable state. Pages hand a chosen number over by writing
 * activity.number and setting tab to 0, which brings up the dialer with that number filled in.
 * Call actions go through activity.onCallPressed, with false for voice and true only from the
 * dialer's video button.
 */
package com.obrilix.softphone

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.obrilix.softphone.messaging.MeetingsRoot
import com.obrilix.softphone.messaging.MessagingRoot
import com.obrilix.softphone.messaging.MessagingViewModel
import com.obrilix.softphone.ui.DialerSheet
import com.obrilix.softphone.ui.DirectoryPage
import com.obrilix.softphone.ui.RecentsPage
import com.obrilix.softphone.ui.theme.UcColors

/** Content of the selected bottom-bar tab: Recents, Directory, Messaging,
 *  Meetings, or the dialer for any other tab index. */
internal class MainTabContent(
    private val model: MessagingViewModel,
    private val activity: MainActivity,
    private val tab: MutableState<Int>,
) {
    /**
     * As an invoke operator, an instance is called like a composable function, and reading
     * tab.value inside it makes the content recompose whenever the tab changes.
     */
    @Composable operator fun invoke(pad: PaddingValues) {
        // Padding is applied before background, so the surface color fills only the area inside
        // the scaffold's insets.
        Box(Modifier.padding(pad).fillMaxSize().background(UcColors.surface)) { when (tab.value) {
            // The Directory and Recents pages sit below the status bar.
            2 -> Box(Modifier.statusBarsPadding()) { DirectoryPage(
                baseUrl = "https://${activity.prefs.apiHost()}",
                onSelect = { number -> activity.number.value = number; tab.value = 0 },
                onCall = { t -> activity.number.value = t; activity.onCallPressed(false) },
            ) }
            // Recents uses the same handlers as Directory: selecting copies the number and jumps
            // to tab 0, while calling sets the number and starts a voice call without changing
            // tab.
            1 -> Box(Modifier.statusBarsPadding()) { RecentsPage(
                onSelect = { number -> activity.number.value = number; tab.value = 0 },
                onCall = { t -> activity.number.value = t; activity.onCallPressed(false) },
            ) }
            // The extension is stored and the tab switched to the dialer before
            // onCallPressed(false) runs, the same order the other call handlers use.
            3 -> MessagingRoot(model) { ext -> activity.number.value = ext; tab.value = 0; activity.onCallPressed(false) }
            // Meetings receives only the view model, with no callbacks into the activity. Any
            // index outside 1 to 4, including the 0 the handlers above set, falls through to the
            // dialer.
            4 -> MeetingsRoot(model)
            else -> DialerHome(number = activity.number.value, registered = activity.registered.value, statusExt = activity.statusExt.value, statusName = activity.statusName.value, accessState = activity.accessState.value, serverLabel = if (activity.prefs.activeProfile() == ServerProfile.PHONES) "phones" else (activity.prefs.sipServer ?: "custom"),
                activeSheet = activity.activeSheet.value, onKey = { activity.number.value += it },
                onBackspace = { if (activity.number.value.isNotEmpty()) activity.number.value = activity.number.value.dropLast(1) },
                onClear = { activity.number.value = "" }, onCall = { activity.onCallPressed(false) },
                onVideoCall = { activity.onCallPressed(true) },
                onOpenSheet = { activity.activeSheet.value = it },
                onCloseSheet = { activity.activeSheet.value = DialerSheet.None },
                prefs = activity.prefs, logLines = activity.logLines,
                onPair = { code, name -> activity.pairWithCode(code, name) },
                onManualSave = { activity.saveManual(); activity.activeSheet.value = DialerSheet.None },
                onScanQr = { activity.launchQr() }, onLink = { url -> activity.connectFromLink(url) },
                control = activity.service?.control, locked = activity.managedLocked.value,
                controlStatus = activity.controlStatus.value, diag = activity.mediaDiag)
        } }
    }
}
