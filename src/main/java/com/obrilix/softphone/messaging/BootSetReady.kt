/*
 * Marks messaging ready and leaves the enabled flag as it was.
 */
package com.obrilix.softphone.messaging

private suspend fun MessagingViewModel.bootSetReady() {
    ready.value = true
}
