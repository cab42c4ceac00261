/*
 * Asks the client for a direct conversation with the contact's extension on the IO dispatcher,
 * then passes it to onOpen on the main thread.
 */
package com.obrilix.softphone.messaging

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun MessagingViewModel.startDirect(peer: Contact, onOpen: (Conversation) -> Unit = {}) {
        viewModelScope.launch(Dispatchers.IO) {
            // On failure onOpen is skipped.
            val withPeer = runCatching { client.createDirect(peer.extension) }.getOrNull() ?: return@launch
            withContext(Dispatchers.Main) { onOpen(withPeer) }
        }
    }
