package com.obrilix.softphone.messaging

import kotlinx.coroutines.delay

// Clears the typing indicator after a quiet period, unless another sender has taken it over.
private suspend fun MessagingViewModel.onSocketClearTyping(who: String) {
    // Each call waits its own 6 s; repeat events never extend it.
    delay(6_000)
    if (typingFrom.value == who) typingFrom.value = null
}
