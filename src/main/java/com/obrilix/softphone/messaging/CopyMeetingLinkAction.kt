/*
 * A no-argument callback that puts the row's link on the clipboard as annotated text and then sets
 * the shared note state to null.
 */
package com.obrilix.softphone.messaging

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

internal class CopyMeetingLinkAction(
    private val clipboard: ClipboardManager,
    private val m: MeetingRow,
    private val noteState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        clipboard.setText(AnnotatedString(m.link))
        noteState.value = null
    }
}
