package com.obrilix.softphone.ui

import android.content.Context

import com.obrilix.softphone.control.AppStore
import com.obrilix.softphone.control.ControlClient

// Updates — download + install the available update, checked against its SHA-256, through the
// control client when there is one, otherwise through the app store. Progress is reported via
// onProgress.
internal suspend fun installUpdateOk(
        control: ControlClient?,
        v: String,
        avail: ControlClient.UpdateInfo,
        onProgress: (Long, Long) -> Unit,
        store: AppStore,
        ctx: Context,
): Boolean = if (control != null)
        /**
         * Whenever control is non-null it is used and the store is skipped. Both paths get the
         * same url, hash and progress callback.
         */
        control.installUpdate(v, avail.url ?: "", avail.sha256, onProgress = onProgress)
else
        store.install(ctx, v, avail.url ?: "", avail.sha256, onProgress)
