package com.obrilix.softphone

import androidx.compose.runtime.DisposableEffectResult

/**
 * Unbinds both video windows when the effect leaves the composition.
 */
class VideoWindowsDisposable(private val bindVideoWindows: (Any?, Any?) -> Unit) :
    DisposableEffectResult {
    /**
     * Both windows are passed as null, so nothing stays bound after the effect is disposed.
     */
    override fun dispose() {
        bindVideoWindows(null, null)
    }
}
