package com.obrilix.softphone.media

/** What we can afford to decode on the device running the stack. */
enum class DeviceClass { LOW, MID, HIGH }
