/*
 * Marks messaging ready and forces it off, whatever enabled held before.
 */
package com.obrilix.softphone.messaging

private suspend fun MessagingViewModel.bootSetReadyDisabled() {
    ready.value = true
    enabled.value = false
}
