package com.obrilix.softphone.media

/** Whether this device gives us a platform AEC to defer to. */
enum class AecPath { HARDWARE, SOFTWARE }
