package com.obrilix.softphone.messaging

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.obrilix.softphone.PinnedTls
import java.security.cert.X509Certificate

/**
 * Full-screen video meeting in a WebView.
 *
 * - Only HTTPS URLs under /meet on the starting host are rendered; any other
 *   navigation is handed to the system. Camera and microphone are granted to
 *   the page only for its own host and only if Android permission is held.
 * - A TLS error is recovered only through the host's pin ([PinnedTls.forHost]);
 *   otherwise the load is cancelled.
 * - The page's "leave" navigates to the tv365meet: scheme, which closes this
 *   Activity.
 */
class MeetingActivity : ComponentActivity() {
    companion object {
        private const val EXTRA_URL = "url"

        fun open(ctx: Context, url: String) {
            ctx.startActivity(Intent(ctx, MeetingActivity::class.java).putExtra(EXTRA_URL, url))
        }
    }

    /// The only host we ever render; captured in onCreate for the callbacks.
    private var host: String = ""

    private lateinit var web: WebView
    private var pendingUrl: String? = null
    /**
     * Registered as a field initializer because registration has to happen before the Activity is
     * started. The callback loads pendingUrl whatever the result.
     */
    private val askPermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { _ ->
        // Load the page whatever the user granted.
        pendingUrl?.let { web.loadUrl(it) }
        pendingUrl = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra(EXTRA_URL)
        val uri = url?.let { runCatching { Uri.parse(it) }.getOrNull() }
        // Rejects a missing extra, a URL that fails to parse, a scheme other than https, and any
        // path not starting with /meet.
        if (url == null || uri?.scheme != "https" || uri.path?.startsWith("/meet") != true) {
            finish()
            return
        }
        host = uri.host ?: ""

        // A room is a live call: keep the screen on while we're in it.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        web = WebView(this)
        setContentView(web)
        // The ARGB literal is a Long, so toInt() is needed to pass it as an Int.
        web.setBackgroundColor(0xFF0C1719.toInt())

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
        }
        web.webViewClient = object : WebViewClient() {
            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // The pin is looked up for the host captured in onCreate, and the check below also
                // requires the failing URL's host to match it, so another host's error can't use
                // this pin.
                val pin = PinnedTls.forHost(host)
                // Below API 29 there is no leaf certificate to check, so every TLS error on older
                // devices cancels the load.
                val leaf: X509Certificate? =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) error.certificate.x509Certificate else null
                // Only same-host failures are recoverable, and only when the
                // ONLY error is "untrusted CA" (an expired/mismatched cert is
                // never waved through by the pin).
                if (pin != null && leaf != null && onlyUntrusted(error) &&
                    runCatching { Uri.parse(error.url).host }.getOrNull() == host &&
                    PinnedTls.acceptLeaf(pin, leaf)
                ) handler.proceed() else handler.cancel()
            }
            /// True when the error set is exactly "untrusted", with no other SslError flag.
            private fun onlyUntrusted(error: SslError): Boolean =
                error.hasError(SslError.SSL_UNTRUSTED) && (
                    !error.hasError(SslError.SSL_DATE_INVALID) &&
                    !error.hasError(SslError.SSL_EXPIRED) &&
                    !error.hasError(SslError.SSL_IDMISMATCH) &&
                    !error.hasError(SslError.SSL_INVALID) &&
                    !error.hasError(SslError.SSL_NOTYETVALID)
                )
            override fun shouldOverrideUrlLoading(
                view: WebView, request: WebResourceRequest
            ): Boolean {
                // Returning false keeps the load inside the WebView. Returning true means this
                // code handled it.
                val u = request.url
                // Leave sentinel from the page: close the room.
                if (u.scheme == "tv365meet") { finish(); return true }
                // Same-host /meet navigations stay inside.
                if (u.scheme == "https" && u.host == host && u.path?.startsWith("/meet") == true) return false
                // Everything else: hand to the system.
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, u)) }
                return true
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            // Only the page's own host may use the mic / camera, and only
            // after an Android-permission grant.
            override fun onPermissionRequest(request: PermissionRequest) {
                runOnUiThread {
                    val fromHost = request.origin.host == host
                    if (!fromHost) { request.deny(); return@runOnUiThread }
                    // Only video and audio capture survive this filter, and only when the matching
                    // Android permission is held. Any other resource the page asks for is dropped.
                    val granted = request.resources.filter {
                        (it == PermissionRequest.RESOURCE_VIDEO_CAPTURE &&
                            has(Manifest.permission.CAMERA)) ||
                        (it == PermissionRequest.RESOURCE_AUDIO_CAPTURE &&
                            has(Manifest.permission.RECORD_AUDIO))
                    }.toTypedArray()
                    // A partial grant is allowed, for example mic without camera. An empty set is
                    // denied outright.
                    if (granted.isEmpty()) request.deny() else request.grant(granted)
                }
            }
        }

        // Ask for camera + mic up front so joining is one tap, not a dialog
        // mid-call. The page loads either way.
        val need = listOf(
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
        ).filter { !has(it) }
        if (need.isEmpty()) web.loadUrl(url)
        else {
            pendingUrl = url
            askPermissions.launch(need.toTypedArray())
        }
    }

    private fun has(p: String) = ContextCompat.checkSelfPermission(this, p) ==
        PackageManager.PERMISSION_GRANTED

    override fun onDestroy() {
        // onCreate can finish before web is assigned (a bad URL), so onDestroy checks first and
        // only touches the WebView if it was created.
        if (::web.isInitialized) {
            web.loadUrl("about:blank")   // drop the page's media first
            web.destroy()
        }
        super.onDestroy()
    }
}
