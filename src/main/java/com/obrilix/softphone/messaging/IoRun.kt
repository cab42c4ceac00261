package com.obrilix.softphone.messaging

/** Runs [block], surfacing any failure's message as the error. */
private suspend fun MessagingViewModel.ioRun(block: suspend () -> Unit) {
    try {
        block()
    } catch (e: Exception) {
        // Exceptions that carry no message fall back to the generic text.
        error.value = e.message ?: "Something went wrong"
    }
}
