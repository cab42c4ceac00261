/*
 * A no-argument callback that passes the row's code to toggleSummary on the given
 * MessagingViewModel.
 */
package com.obrilix.softphone.messaging

internal class ToggleSummaryAction(
    private val vm: MessagingViewModel,
    private val m: MeetingRow,
) : () -> Unit {
    override fun invoke() { vm.toggleSummary(m.code) }
}
