package com.obrilix.softphone.control

import android.content.Context

/**
 * The device-control side of a managed phone, as far as updates go: the managed device installs
 * the offered release itself, through the same store download and SHA-256 check as any phone.
 */
class ControlClient(private val context: Context) {

    /** A release on offer: its version, where the APK is and the SHA-256 it must hash to. */
    data class UpdateInfo(
        val version: String,
        val url: String?,
        val sha256: String?,
    )

    /**
     * Blocks until the APK is downloaded, checked and handed to the installer; false with
     * [AppStore.lastError] set when any step fails. Run it off the main thread.
     */
    fun installUpdate(
        version: String,
        url: String,
        sha256: String?,
        onProgress: ((Long, Long) -> Unit)? = null,
    ): Boolean = AppStore.install(context, version, url, sha256, onProgress)
}
