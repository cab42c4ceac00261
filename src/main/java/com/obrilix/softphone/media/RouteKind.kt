package com.obrilix.softphone.media

/** Audio route kinds. */
enum class RouteKind { EARPIECE, SPEAKER, BLUETOOTH, WIRED }
