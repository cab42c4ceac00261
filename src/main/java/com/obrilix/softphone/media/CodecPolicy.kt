package com.obrilix.softphone.media

/**
 * Which audio codecs this client offers, and its Opus knobs.
 *
 * One carrier must never be offered Opus; [opusAllowed] is the gate.
 */
object CodecPolicy {

    /** Preferred audio codec order. */
    val audioOrder: List<String> = listOf("opus", "g722", "pcma", "pcmu")

    /**
     * The fmtp we announce for Opus (RECEIVING).
     *
     *   useinbandfec=1         Accept in-band forward error correction.
     *   usedtx=0               No discontinuous transmission.
     *   maxplaybackrate        Cap decoding to wideband (16 kHz).
     *   sprop-maxcapturerate   Capture at 16 kHz.
     *   maxaveragebitrate      [maxKbps] (32 kbps by default).
     */
    fun opusRecvFmtp(maxKbps: Int = 32): String =
        "useinbandfec=1; usedtx=0; maxplaybackrate=16000; sprop-maxcapturerate=16000; maxaveragebitrate=${maxKbps * 1000}"

    /**
     * Whether we may offer Opus to this carrier. Default is to offer it; only
     * the excluded carrier host and its subdomains are refused.
     */
    fun opusAllowed(serverHost: String?): Boolean {
        // Null or blank hosts are allowed Opus. Case and surrounding spaces are ignored, so "
        // SIP.Carrier.Example " is refused.
        val h = serverHost.orEmpty().trim().lowercase()
        // The leading dot limits the match to real subdomains: "a.sip.carrier.example" is refused,
        // "xsip.carrier.example" is allowed.
        return !(h == "sip.carrier.example" || h.endsWith(".sip.carrier.example"))
    }
}
