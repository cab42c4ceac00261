package com.obrilix.softphone.media

/** A (resolution, fps) for the SEND-side camera. Pure data; no hardware touched here. */
data class VideoSpec(val name: String, val width: Int, val height: Int, val fps: Float) {
    /**
     * 720p gives 1280 × 720 = 921,600.
     */
    val pixels: Int get() = width * height
    /**
     * Fps is truncated toward zero, so VGA prints as 640x480@25.
     */
    override fun toString(): String = "${width}x$height@${fps.toInt()}"
    companion object {
        val P720 = VideoSpec("720p", 1280, 720, 30f)
        val VGA = VideoSpec("vga", 640, 480, 25f)
        val QVGA = VideoSpec("qvga", 320, 240, 15f)
    }
}
