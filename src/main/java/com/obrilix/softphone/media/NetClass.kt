package com.obrilix.softphone.media

/** Bearer family we classify the active network into. */
enum class NetClass(val label: String) {
    WIFI("Wi-Fi"),
    ETHERNET("Ethernet"),
    CELLULAR("Mobile data"),
    OTHER("Other"),
    /**
     * NONE means no active network, unlike OTHER's unrecognised bearer.
     */
    NONE("No network"),
}
