package com.obrilix.softphone.ui

/** Active output / input route. */
enum class AudioRoute {
    /**
     * Default route in CallUiState; PHONE covers both earpiece and wired headset.
     */
    PHONE,      // earpiece / wired headset
    SPEAKER,
    BLUETOOTH,
}
