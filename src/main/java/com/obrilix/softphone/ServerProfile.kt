package com.obrilix.softphone

/** A named SIP-server environment. CUSTOM has no fixed host. */
enum class ServerProfile(val label: String, val host: String) {
    PHONES("Example Phones", "sip.provider.example"),
    CUSTOM("Custom SIP server", ""),
    ;

    val baseUrl: String get() = "https://$host"
    /** Device pairing endpoint. */
    val pairingUrl: String get() = "$baseUrl/api/vmgate/api/softphone-pair"

    companion object {
        val DEFAULT = PHONES

        /** Lenient lookup of a stored profile name: null or empty reads as
         *  PHONES, anything unrecognized as CUSTOM. */
        fun fromKey(key: String?): ServerProfile = when (key) {
            // Matching is case-sensitive, so "phones" maps to CUSTOM.
            null, "", PHONES.name -> PHONES
            CUSTOM.name -> CUSTOM
            else -> CUSTOM
        }
    }
}
