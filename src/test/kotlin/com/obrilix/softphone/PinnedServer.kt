package com.obrilix.softphone

import java.io.File
import java.nio.file.Files
import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.mockwebserver.MockWebServer

/**
 * An HTTPS MockWebServer on localhost whose certificate (made by the JDK's keytool) the JVM does
 * not trust, so only a pin on it lets a client in; with the SPKI pin of that certificate.
 */
fun pinnedServer(): Pair<MockWebServer, String> {
    val server = MockWebServer()
    val dir = Files.createTempDirectory("pinned").toFile()
    val store = File(dir, "server.p12")
    val keytool = File(System.getProperty("java.home"), "bin/keytool").path
    val p = ProcessBuilder(
        keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
        "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2",
        "-keystore", store.path, "-storetype", "PKCS12", "-storepass", "secret", "-keypass", "secret",
    ).redirectErrorStream(true).start()
    check(p.waitFor() == 0) { p.inputStream.reader().readText() }
    val ks = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "secret".toCharArray()) } }
    val spki = PinnedTls.spki(ks.getCertificate("server") as X509Certificate)
    val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, "secret".toCharArray()) }
    val ctx = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    server.useHttps(ctx.socketFactory, false)
    dir.deleteRecursively()
    return server to spki
}
