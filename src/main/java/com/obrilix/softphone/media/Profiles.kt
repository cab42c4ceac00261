package com.obrilix.softphone.media

/**
 * Tier → concrete settings. Set monotonically shrinks so a step-down always
 * lowers the media load.
 */
object Profiles {

    fun forTier(t: Tier): MediaProfile = when (t) {
        Tier.EXCELLENT -> MediaProfile(t, 32, VideoSpec.P720, 0)
        Tier.GOOD -> MediaProfile(t, 24, VideoSpec.P720.copy(fps = 24f), 1500) // 720@24
        Tier.MODERATE -> MediaProfile(t, 20, VideoSpec.VGA.copy(fps = 20f), 700) // VGA@20
        Tier.POOR -> MediaProfile(t, 12, VideoSpec.QVGA, 300)
        Tier.CRITICAL -> MediaProfile(t, 8, null, 120)                    // video off
    }

    /**
     * Device ceiling on top of the tier: a weak handset must not encode 720p
     * regardless of bandwidth. The device ceiling is applied only when it is
     * *lower* than the tier's own target, so the device class only ever caps DOWN.
     */
    fun deviceCap(d: DeviceClass): VideoSpec = when (d) {
        DeviceClass.HIGH -> VideoSpec.P720
        DeviceClass.MID -> VideoSpec.VGA
        DeviceClass.LOW -> VideoSpec.VGA.copy(fps = 15f)
    }

    /** Final video settings = tier target, capped by device ceiling; null => send audio only. */
    fun videoFor(t: Tier, d: DeviceClass): VideoSpec? {
        // CRITICAL has no video, so the device class is never consulted.
        val vt = forTier(t).video ?: return null
        val vd = deviceCap(d)
        // Example: GOOD (720@24) on a LOW device (VGA@15) gives VGA, because 720p has more pixels.
        val cap = if (vt.pixels > vd.pixels) vd else vt   // cap DOWN to device, never up
        // The frame rate is always the lower of the two, even when the tier's resolution is kept.
        // In the example that is 15 fps.
        return cap.copy(fps = minOf(vt.fps, vd.fps))
    }

    /** Initial tier from the network class. */
    fun startTier(n: NetClass): Tier = when (n) {
        NetClass.WIFI, NetClass.ETHERNET -> Tier.EXCELLENT
        NetClass.CELLULAR -> Tier.GOOD
        // An unknown or absent network starts mid-scale.
        NetClass.OTHER, NetClass.NONE -> Tier.MODERATE
    }
}
