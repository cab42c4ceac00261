package com.obrilix.softphone.messaging

// Messaging is only enabled when it is switched on and an extension is known.
private fun MessagingViewModel.bootSetEnabled(on: Boolean, ext: String?) {
    // Recomputed on every call, so a later null extension disables messaging.
    enabled.value = on && ext != null
}
