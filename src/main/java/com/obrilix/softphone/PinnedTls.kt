package com.obrilix.softphone

import java.io.ByteArrayInputStream
import java.net.URI
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateException
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateFactory
import java.security.cert.CertificateNotYetValidException
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Certificate pinning keyed on the certificate's PUBLIC KEY (SPKI SHA-256,
 * base64url), not the cert DER.
 *
 * A pin set is one [Pin]: the hosts it covers, and acceptable SPKI shas split
 * by where in the chain a certificate may sit —
 *
 *   - [Pin.leaf]   the server's own certificate. Accepted with NO chain above it.
 *   - [Pin.ca]     an issuer/CA certificate. Accepted only where the chain
 *                  actually links up to it.
 *
 * A chain the system already trusts is accepted as usual; the pin is consulted
 * only when system trust fails. Pinned clients are cached per base client and
 * pin, and dropped whenever the pin changes.
 */
object PinnedTls {

    data class Pin(
        val hosts: Set<String>,
        val leaf: Set<String>,
        val ca: Set<String>,
        /** PEM of the pinned CA certificate(s), used by [acceptLeaf] to verify a
         *  leaf signed by a pinned CA. */
        val caPem: String? = null,
    ) {
        /**
         * Hosts are ignored here: a pin with hosts but no fingerprints counts as no pin.
         */
        val isEmpty: Boolean get() = leaf.isEmpty() && ca.isEmpty()
        /**
         * The requested host is normalised, but entries in hosts are compared as stored.
         */
        fun covers(host: String?): Boolean = host != null && hosts.contains(bareHost(host))
    }

    /** Thrown by the pinning trust manager; OkHttp wraps it, we unwrap to a message. */
    class PinMismatchException(msg: String) : CertificateException(msg)

    // Active pin, or null when only system trust applies.
    @Volatile private var current: Pin? = null
    // Pinned clients keyed by base client identity and pin hash. clear() when the pin changes.
    private val clients = ConcurrentHashMap<String, OkHttpClient>()

    private val system: X509TrustManager by lazy {
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore selects the platform's default trust store.
        tmf.init(null as KeyStore?)
        tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
    }
    private val socketBase: OkHttpClient by lazy { OkHttpClient() }

    /** PEM of every system CA certificate on the device, or "" if the store can't be read. */
    val systemCaPem: String by lazy {
        try {
            val ks = KeyStore.getInstance("AndroidCAStore")
            ks.load(null)
            Collections.list(ks.aliases())
                .filter { it.startsWith("system:") }
                .mapNotNull { ks.getCertificate(it) as? X509Certificate }
                .joinToString("") { pem(it) }
        } catch (_: Exception) { "" }
    }

    /** Load the active pin (or none = normal CA trust) and clear cached clients. */
    fun load(prefs: PreferencesStore) {
        current = prefs.certPin?.takeIf { !it.isEmpty }
        // Cached clients hold trust managers bound to the old pin, so they must go.
        clients.clear()
    }

    /** Install the active pin: persist it and clear cached clients. Null/empty =
     *  no pinning. */
    fun set(prefs: PreferencesStore, pin: Pin?) {
        prefs.certPin = pin?.takeIf { !it.isEmpty }
        // current is re-read from prefs, so memory holds exactly what was stored.
        current = prefs.certPin
        clients.clear()
    }

    fun forHost(host: String?): Pin? = current?.takeIf { it.covers(host) }

    /** Set/clear the active pin WITHOUT touching disk. */
    internal fun setInMemory(pin: Pin?) { current = pin; clients.clear() }

    /** Split fingerprints on commas, spaces or semicolons and normalise each;
     *  entries that aren't SHA-256 fingerprints are dropped. */
    fun parsePins(raw: String?): Set<String> =
        (raw ?: "").split(',', ' ', ';').mapNotNull { normalise(it) }.toSet()

    /** Normalise a SHA-256 fingerprint (hex or Base64) to unpadded base64url;
     *  null if it isn't one. */
    fun normalise(raw: String?): String? {
        val trimmed = raw?.trim() ?: ""
        if (trimmed.isEmpty()) return null
        val s = trimmed.removePrefix("sha256/").removePrefix("sha256:")
            .removePrefix("SHA256:").removePrefix("sha256=")
        // Dashes are stripped only for the hex test; the Base64 branch still decodes s, so
        // base64url "-" survives.
        val hex = s.replace(":", "").replace("-", "")
        val bytes: ByteArray? =
            if (hex.length == 64 && hex.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' })
                ByteArray(32) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
            // Otherwise try Base64 (standard or URL alphabet, padding optional).
            else try {
                val std = s.replace('-', '+').replace('_', '/').trimEnd('=')
                // This restores the padding stripped above. A 32-byte digest is 43 unpadded
                // characters, so 43 % 4 = 3 and one "=" is added.
                Base64.getDecoder().decode(std + "=".repeat((4 - std.length % 4) % 4))
            } catch (_: IllegalArgumentException) { null }
        // Base64 input that decodes to any length other than 32 bytes is rejected, so SHA-1 or
        // truncated fingerprints give null.
        return bytes?.takeIf { it.size == 32 }?.let { b64url(it) }
    }

    /** Strip port and IPv6 brackets → bare lowercase host. */
    fun bareHost(host: String): String {
        var h = host.trim().lowercase()
        // "[::1]:5061" gives "::1", and "Host.example:443" gives "host.example". A bare IPv6
        // address has several colons and is left whole.
        h = if (h.startsWith("[")) h.substringAfter('[').substringBefore(']')
        else if (h.count { it == ':' } == 1) h.substringBefore(':')
        else h
        return h
    }

    /** Base64url SHA-256 of the certificate's SubjectPublicKeyInfo. */
    fun spki(cert: X509Certificate): String {
        // publicKey.encoded is the SubjectPublicKeyInfo DER, so the pin survives reissue with the
        // same key.
        val digest = MessageDigest.getInstance("SHA-256").digest(cert.publicKey.encoded)
        return b64url(digest)
    }

    /** RFC 4648 base64url, unpadded. */
    private fun b64url(b: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(b)

    /**
     * Decide whether a chain is acceptable under the pin. [chain][0] is the leaf.
     * Returns the anchors the chain was accepted on, or null if it isn't:
     *  - leaf sha in pin.leaf → the linked CA certs above it, or [leaf] if there are none.
     *  - a CA cert whose sha is in pin.ca and to which the chain links → [that cert].
     *  - null for everything else.
     */
    fun accept(pin: Pin, chain: Array<X509Certificate>): List<X509Certificate>? {
        if (chain.isEmpty()) return null
        val leaf = chain[0]
        // A leaf pin alone is enough; the linked CAs above it are returned only as the anchors to
        // report.
        if (spki(leaf) in pin.leaf) return anchorsAbove(chain, 0) ?: listOf(leaf)
        for (i in chain.indices) {
            val cur = chain[i]
            // Index 0 is allowed here only if the leaf is itself a CA, since linked(chain, 0) is
            // trivially true. basicConstraints is -1 for a non-CA certificate, so ">= 0" demands a
            // CA. Every link from the leaf up to i must check out on issuer name and signature, and
            // every issuer on the way must be a CA.
            if (spki(cur) in pin.ca && linked(chain, i) && cur.basicConstraints >= 0)
                return listOf(cur)
        }
        return null
    }

    /**
     * Accept a single leaf certificate under the pin: it must be currently valid
     * and either have its SPKI in [Pin.leaf], or be issued and signed by a
     * certificate from [Pin.caPem] whose SPKI is in [Pin.ca].
     */
    fun acceptLeaf(pin: Pin, leaf: X509Certificate): Boolean {
        // SPKI matching is not the whole check: an expired or not-yet-valid leaf is refused.
        runCatching { leaf.checkValidity() }.onFailure { return false }
        if (spki(leaf) in pin.leaf) return true
        val cas = runCatching {
            CertificateFactory.getInstance("X.509")
                .generateCertificates(ByteArrayInputStream(pin.caPem.orEmpty().toByteArray(Charsets.UTF_8)))
                .filterIsInstance<X509Certificate>()
        }.getOrElse { emptyList() }
        for (ca in cas) {
            if (spki(ca) in pin.ca && leaf.issuerX500Principal == ca.subjectX500Principal &&
                runCatching { leaf.verify(ca.publicKey) }.isSuccess
            ) return true
        }
        return false
    }

    /** certs[k] is a CA and the issuer that signed certs[k-1], for every k in 1..until. */
    private fun linked(chain: Array<X509Certificate>, until: Int): Boolean {
        for (k in 1..until) {
            if (chain[k].basicConstraints < 0) return false
            if (chain[k - 1].issuerX500Principal != chain[k].subjectX500Principal) return false
            if (runCatching { chain[k - 1].verify(chain[k].publicKey) }.isFailure) return false
        }
        return true
    }

    /** The CA certs from i+1 upward, as far as the chain stays linked; null if
     *  there are none. */
    private fun anchorsAbove(chain: Array<X509Certificate>, i: Int): List<X509Certificate>? {
        if (i + 1 >= chain.size) return null
        // linked(chain, k) re-checks every link from the leaf, so takeWhile stops at the first
        // break. With four certificates and a bad link between 2 and 3, only indices 1 and 2 are
        // kept.
        val links = (i + 1 until chain.size).takeWhile { linked(chain, it) }
        val cas = links.map { chain[it] }.filter { it.basicConstraints >= 0 }
        return cas.ifEmpty { null }
    }

    /** A pinning trust manager for [pin] on top of [base]. */
    fun trustManager(pin: Pin, base: X509TrustManager = system): PinTrustManager = PinTrustManager(pin, base)

    /**
     * X509TrustManager that trusts whatever [base] trusts; a chain [base] rejects
     * is accepted only if its leaf is still valid and [accept] finds it matches the pin.
     */
    class PinTrustManager(private val pin: Pin, private val base: X509TrustManager) : X509TrustManager {
        /** The anchors [accept] returned for the last chain accepted on the pin. */
        @Volatile var anchors: List<X509Certificate>? = null
            private set

        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) =
            base.checkClientTrusted(chain, authType)

        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
            try {
                // System trust is tried first; the pin is never consulted for a chain this
                // accepts.
                base.checkServerTrusted(chain, authType)
            } catch (e: CertificateException) {
                // The pin replaces the trust check, not the validity check: an expired
                // or not-yet-valid leaf is still refused.
                chain.firstOrNull()?.checkValidity()
                // This is set only on the pin path, so chains the system trusts leave anchors
                // unchanged.
                anchors = accept(pin, chain)
                    ?: throw PinMismatchException("Server certificate does not match the sign-in code pin")
            }
        }

        // Only system issuers are advertised; pinned CAs are not.
        override fun getAcceptedIssuers(): Array<X509Certificate> = base.acceptedIssuers
    }

    /** Builds a client from [base] whose TLS trust goes through [tm]. */
    fun buildClient(base: OkHttpClient, tm: X509TrustManager): OkHttpClient {
        // Null key managers mean no client certificate, and a null random source selects the
        // default.
        val sc = SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(tm), null) }
        return base.newBuilder().sslSocketFactory(sc.socketFactory, tm).build()
    }

    /** [base] itself when no pin covers [host]; otherwise a cached pinned client built from it. */
    fun clientFor(base: OkHttpClient, host: String?): OkHttpClient {
        val pin = forHost(host) ?: return base
        // The data-class hashCode covers hosts, leaf, ca and caPem, so any pin change gives a new
        // key.
        val key = "${System.identityHashCode(base)}|${pin.hashCode()}"
        return clients.getOrPut(key) { buildClient(base, trustManager(pin)) }
    }

    /** Client for the messaging Socket.IO connection. Returns null when no pin covers the host of
     *  [baseUrl] (OkHttp is then used as-is); otherwise the pinned client. */
    fun socketClient(baseUrl: String): OkHttpClient? {
        // An unparseable URL or one without a host gives null, the unpinned path.
        val host = runCatching { URI(baseUrl).host }.getOrNull() ?: return null
        return if (forHost(host) == null) null else clientFor(socketBase, host)
    }

    /** Why a connection failed, mapped from the thrown cause. */
    enum class Failure { PIN_MISMATCH, UNTRUSTED, HOSTNAME, EXPIRED, NETWORK }

    /**
     * Classify a connection failure by walking the cause chain, so a wrong pin /
     * cert-for-another-host / expired cert / otherwise untrusted cert can be told
     * apart from a plain network error.
     */
    fun classify(e: Throwable): Failure {
        var sawUntrusted = false
        var cur: Throwable? = e
        while (cur != null) {
            when {
                // This must come before the generic CertificateException arm, since
                // PinMismatchException is one. The message test catches wrappers that copied only
                // the text.
                cur is PinMismatchException ||
                    cur.message?.contains("does not match the sign-in code pin") == true ->
                    return Failure.PIN_MISMATCH
                cur is CertificateExpiredException -> return Failure.EXPIRED
                cur is CertificateNotYetValidException -> return Failure.EXPIRED
                cur is SSLPeerUnverifiedException &&
                    cur.message?.startsWith("Hostname") == true -> return Failure.HOSTNAME
                // This only records the cause; a more specific cause deeper in the chain still
                // wins.
                cur is SSLException ||
                    cur is CertificateException ||
                    cur is CertPathValidatorException -> sawUntrusted = true
            }
            cur = cur.cause
        }
        // UNTRUSTED applies only when some TLS or certificate cause appeared and no specific one
        // did.
        return if (sawUntrusted) Failure.UNTRUSTED else Failure.NETWORK
    }

    /**
     * User-readable message for a failed connection. [pinned] selects whether
     * untrusted means a bad pin or an untrusted certificate; [Failure.NETWORK]
     * is plain reachability.
     */
    fun message(e: Throwable, host: String, pinned: Boolean): String = when (classify(e)) {
        Failure.PIN_MISMATCH -> "This server's certificate doesn't match the sign-in code"
        Failure.HOSTNAME -> "This server's certificate is not for $host"
        Failure.EXPIRED -> "This server's certificate has expired (or the phone's date is wrong)"
        // With a pin active, any untrusted chain is reported as a pin mismatch.
        Failure.UNTRUSTED -> if (pinned)
            "This server's certificate doesn't match the sign-in code"
        else
            "This server's certificate isn't trusted. Use a new sign-in code."
        Failure.NETWORK -> "Network error: can't reach $host (${e.message ?: e.javaClass.simpleName})"
    }

    /** Encode a cert as PEM. */
    fun pem(c: X509Certificate): String =
        "-----BEGIN CERTIFICATE-----\n" +
            Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(c.encoded) +
            "\n-----END CERTIFICATE-----\n"

    /** OkHttp call factory that binds every request to its host's pinned client. */
    class Factory(val base: OkHttpClient) : Call.Factory {
        override fun newCall(request: Request): Call = clientFor(base, request.url.host).newCall(request)
    }
}
