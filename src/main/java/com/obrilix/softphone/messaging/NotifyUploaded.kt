/*
 * Runs an upload on the IO dispatcher and hands the resulting attachment to onDone on the main
 * thread.
 */
package com.obrilix.softphone.messaging

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun MessagingViewModel.uploadThen(upload: () -> Attachment, onDone: (Attachment) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            // If the upload throws, the coroutine ends quietly and onDone is never called.
            val a = runCatching { upload() }.getOrNull() ?: return@launch
            withContext(Dispatchers.Main) { onDone(a) }
        }
    }
