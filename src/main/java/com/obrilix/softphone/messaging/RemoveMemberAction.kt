/*
 * A no-argument callback that passes the captured member's extension to vm.removeMember each time
 * it is invoked.
 */
package com.obrilix.softphone.messaging

internal class RemoveMemberAction(
    private val vm: MessagingViewModel,
    private val member: Member,
) : () -> Unit {
    override fun invoke() {
        vm.removeMember(member.extension)
    }
}
