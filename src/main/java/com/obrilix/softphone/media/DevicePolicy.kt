package com.obrilix.softphone.media

/** Classifies the device by core count, RAM and hardware H.264 support. */
object DevicePolicy {

    fun classify(cores: Int, ramMb: Long, hwH264: Boolean): DeviceClass = when {
        // HIGH needs hardware H.264; 8 cores and 6000 MB without it still classify as MID.
        cores >= 8 && ramMb >= 5500 && hwH264 -> DeviceClass.HIGH
        cores >= 6 && ramMb >= 2800           -> DeviceClass.MID
        else                                  -> DeviceClass.LOW
    }
}
