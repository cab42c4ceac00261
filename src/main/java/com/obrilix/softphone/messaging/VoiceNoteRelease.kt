package com.obrilix.softphone.messaging

import android.media.MediaPlayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/** Releases the MediaPlayer when the voice note leaves composition. */
class VoiceNoteRelease(
    private val scope: DisposableEffectScope,
    private val player: MediaPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        // Any exception from release is discarded, so disposal itself never throws.
        runCatching { player.release() }
    }
}
