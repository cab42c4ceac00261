/*
 * Follows the system's default network and condenses its capabilities into an Info snapshot.
 * start() seeds current from the active network, then registers the callback. From then on the
 * callback alone updates currentNet and current. onChange fires for a new network, a first
 * snapshot, or a change in class or validation. It also fires with null when the tracked network
 * is lost.
 */
package com.obrilix.softphone.media

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/**
 * Tracks the system default network and reports class/validity changes,
 * new networks and loss of the current network.
 */
class NetworkMonitor(
    context: Context,
    /** [new] is null when the current network is lost. */
    private val onChange: (old: Info?, new: Info?) -> Unit
) {
    data class Info(
        val cls: NetClass,
        val metered: Boolean,
        val validated: Boolean,
        val downKbps: Int,
        val upKbps: Int,
        val vpn: Boolean,
    ) {
        /**
         * Appends " (VPN)" when vpn is set and then ", no internet yet" when not validated, always
         * in that order after the class label.
         */
        val label: String get() = cls.label + (if (vpn) " (VPN)" else "") + (if (!validated) ", no internet yet" else "")
    }

    private val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Volatile var current: Info? = null
        private set
    @Volatile private var currentNet: Network? = null
    private var started = false

    private val cb = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            val old = current
            val now = infoOf(caps)
            // Compared before currentNet is overwritten; otherwise a switch to another network
            // would always look like the same one.
            val sameNet = network == currentNet
            currentNet = network
            // current is replaced even when onChange is skipped, so metered or bandwidth-only
            // changes show up in current silently.
            current = now
            // Class/validity change on the active network, OR first/new network.
            if (!sameNet || old == null || old.cls != now.cls || old.validated != now.validated) {
                onChange(old, now)
            }
        }

        override fun onLost(network: Network) {
            // A loss of any network other than the tracked one is ignored, such as an earlier
            // default that a newer network has already replaced.
            if (network != currentNet) return
            val old = current
            currentNet = null
            current = null
            onChange(old, null)
        }
    }

    private fun infoOf(c: NetworkCapabilities): Info = Info(
        cls = when {
            // Wi-Fi is tested before Ethernet and cellular, so a VPN over Wi-Fi yields WIFI with
            // vpn = true; a network with only a VPN transport falls to OTHER.
            c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetClass.WIFI
            c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetClass.ETHERNET
            c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetClass.CELLULAR
            else -> NetClass.OTHER
        },
        metered = !c.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
        validated = c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
        downKbps = c.linkDownstreamBandwidthKbps,
        upKbps = c.linkUpstreamBandwidthKbps,
        vpn = c.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
    )

    fun start() {
        if (started) return
        try {
            // Seeding first means the callback's first report for the same network finds sameNet
            // true and old non-null, so onChange fires only if class or validation differ.
            cm.activeNetwork?.let { net -> cm.getNetworkCapabilities(net)?.let { c -> currentNet = net; current = infoOf(c) } }
            cm.registerDefaultNetworkCallback(cb)
            // Set only after registration succeeds; an exception leaves started false so start()
            // can be retried.
            started = true
        } catch (_: Exception) {}
    }

    fun stop() {
        if (!started) return
        try { cm.unregisterNetworkCallback(cb) } catch (_: Exception) {}
        // Cleared even if unregistering threw, so a later start() registers again.
        started = false
    }
}
