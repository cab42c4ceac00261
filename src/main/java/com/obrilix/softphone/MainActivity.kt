package com.obrilix.softphone

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings.Secure
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import com.obrilix.softphone.control.ControlClient
import com.obrilix.softphone.messaging.MessagingGate
import com.obrilix.softphone.messaging.MessagingViewModel
import com.obrilix.softphone.telecom.TelecomHelper
import com.obrilix.softphone.ui.CallDiagnosticsSheet
import com.obrilix.softphone.ui.CallSettingsSheet
import com.obrilix.softphone.ui.DiagSource
import com.obrilix.softphone.ui.DialerSheet
import com.obrilix.softphone.ui.DiagnosticsDialog
import com.obrilix.softphone.ui.SettingsSheet
import com.obrilix.softphone.ui.theme.UcColors
import com.obrilix.softphone.ui.theme.UcDialerTheme

import org.linphone.core.RegistrationState

/**
 * The dialer home: account header, number display, keypad and call row, with the currently open
 * sheet layered on top. The avatar opens **Diagnostics**, the gear opens **Settings**.
 */
@Composable
fun DialerHome(
    number: String,
    registered: Boolean,
    statusExt: String?,
    statusName: String?,
    accessState: String?,
    serverLabel: String?,
    activeSheet: DialerSheet?,
    onKey: (String) -> Unit,
    onBackspace: () -> Unit,
    onClear: () -> Unit,
    onCall: () -> Unit,
    onVideoCall: () -> Unit,
    onOpenSheet: (DialerSheet?) -> Unit,
    onCloseSheet: () -> Unit,
    prefs: PreferencesStore,
    logLines: List<String>,
    onPair: (String, String?) -> Unit,
    onManualSave: () -> Unit,
    onScanQr: () -> Unit,
    onLink: (String) -> Unit,
    control: ControlClient? = null,
    locked: Boolean = false,
    controlStatus: String = "none",
    diag: DiagSource? = null,
) {
    Surface(modifier = Modifier.fillMaxSize(), color = UcColors.surface) {
        // A blank status name falls through to the extension, then to "?". A blank extension still
        // yields "", which fails the check below and shows the silhouette.
        val avatarName = statusName?.takeIf { it.isNotBlank() } ?: statusExt ?: "?"
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(horizontal = 20.dp),
        ) {
            // Account header — avatar, extension and connection status, with the gear on the right.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp, bottom = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Avatar: gradient circle with the person's initials — or a person-silhouette
                // placeholder when there's nothing personal to show (no status name, or it's just the
                // raw number). A green presence dot marks a registered line. Tapping opens Diagnostics.
                Box(
                    modifier = Modifier
                        .size(42.dp)
                        .clickable { onOpenSheet(DialerSheet.Diagnostics) },
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Clipping before the background makes the gradient fill a circle rather than
                    // the square box.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(CircleShape)
                            .background(UcColors.brandGradient),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Initials appear only if the name has at least one character other than a
                        // digit, "+", "*", "#" or space, so "1001" or "+44 20" shows the
                        // silhouette and "Ada Lane" shows "AL". The "?" fallback is excluded by
                        // name because it would otherwise pass that test.
                        val showInitials = avatarName != "?" &&
                            avatarName.any { !it.isDigit() && it !in "+*# " }
                        if (showInitials) {
                            Text(initials(avatarName), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                        } else {
                            // The silhouette is decorative, so it has no content description.
                            Icon(Icons.Filled.Person, contentDescription = null, modifier = Modifier.size(22.dp), tint = Color.White)
                        }
                    }
                    // Presence dot, anchored at the avatar's bottom-end corner. A ring in the surface
                    // colour separates it from the avatar; green = registered, grey = offline.
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .size(13.dp)
                            .background(UcColors.surface, CircleShape)
                            .padding(2.5.dp)
                            .background(if (registered) UcColors.green else UcColors.inkFaint, CircleShape),
                    )
                }
                Spacer(Modifier.width(12.dp))
                // The weight lets the status column take the free width, which pins the gear to
                // the right edge and limits long names to one line.
                Column(Modifier.weight(1f)) {
                    // Branch order matters. "pending" is only shown while there is no extension,
                    // and any extension outranks "rejected", so a refused account that has an
                    // extension still shows its number.
                    when {
                        // No extension yet and access pending: the account waits for an admin to
                        // assign the number. Not a refusal — say so plainly instead of the generic
                        // "not signed in".
                        statusExt.isNullOrBlank() && accessState == "pending" -> {
                            Text("Waiting for approval", color = UcColors.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            Text("Your admin will assign an extension", color = UcColors.amber, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                        }
                        !statusExt.isNullOrBlank() -> {
                            // When the name equals the extension it is shown once rather than as
                            // "1001 · 1001".
                            Text(
                                if (!statusName.isNullOrBlank() && statusName != statusExt) "$statusName · $statusExt" else statusExt,
                                color = UcColors.ink,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                            )
                            // Green = registered; amber = not yet.
                            Text(
                                if (registered) "Connected · $serverLabel" else "Connecting…",
                                color = if (registered) UcColors.green else UcColors.amber,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                        // Reached only with a blank extension, because the branch above takes
                        // every account that has one.
                        accessState == "rejected" -> {
                            Text("Access refused", color = UcColors.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            Text("Tap the gear to connect another way", color = UcColors.inkFaint, fontSize = 12.sp)
                        }
                        else -> {
                            Text("Not signed in", color = UcColors.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            Text("Tap the gear to connect", color = UcColors.inkFaint, fontSize = 12.sp)
                        }
                    }
                }
                // Compact circular Settings button (gear) on the right.
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(UcColors.surfaceRaised)
                        .clickable { onOpenSheet(DialerSheet.Settings) },
                    contentAlignment = Alignment.Center,
                ) {
                    // The gear is announced as "Connect", matching the "Tap the gear to connect"
                    // prompts in the header.
                    Icon(Icons.Filled.Settings, contentDescription = "Connect", modifier = Modifier.size(20.dp), tint = UcColors.inkDim)
                }
            }

            // Number display, with a prompt while empty; below it a fixed-height line holds the
            // "Hold 0 for +" hint while nothing is typed.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(64.dp)
                    .padding(top = 18.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The display sits in a fixed 64dp box on one line, so switching between the 18sp
                // prompt and 34sp digits does not move the keypad.
                Text(
                    text = if (number.isEmpty()) "Enter a number" else number,
                    color = if (number.isEmpty()) UcColors.inkFaint else UcColors.ink,
                    fontSize = if (number.isEmpty()) 18.sp else 34.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                )
            }
            // This fixed 18dp line is kept even when the hint is hidden, so the keypad does not
            // jump once typing starts.
            Box(
                modifier = Modifier.fillMaxWidth().height(18.dp),
                contentAlignment = Alignment.Center,
            ) {
                if (number.isEmpty()) {
                    Text(
                        "Hold 0 for +",
                        color = UcColors.inkFaint,
                        fontSize = 11.sp,
                    )
                }
            }

            // Equal weights above and below the keypad split the leftover height evenly, keeping
            // it centred between the header and the call row.
            Spacer(Modifier.weight(1f))

            // A long press on 0 sends "+" in place of "0". Long press and tap are exclusive, so a
            // hold never also types the digit.
            Keypad(onKey = onKey, onHoldZero = { onKey("+") })

            Spacer(Modifier.weight(1f))

            // Call row: a video call on the left, the round green call button in the middle, and a
            // backspace whose tap deletes a digit and whose long-press clears the whole number.
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 14.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .clip(CircleShape)
                        .clickable { onVideoCall() },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.Videocam, contentDescription = "Video call", modifier = Modifier.size(26.dp), tint = UcColors.inkDim)
                }
                Box(
                    modifier = Modifier
                        .size(74.dp)
                        .clip(CircleShape)
                        .background(UcColors.green)
                        .clickable { onCall() },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.Call, contentDescription = "Call", modifier = Modifier.size(32.dp), tint = Color.White)
                }
                // Tap and long press respond only while the number is non-empty. With nothing
                // typed, this area ignores input.
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .clip(CircleShape)
                        .combinedClickable(enabled = number.isNotEmpty(), onClick = onBackspace, onLongClick = onClear),
                    contentAlignment = Alignment.Center,
                ) {
                    // The glyph only shows once there's something to delete. (The area underneath
                    // stays the click/long-press surface regardless.)
                    if (number.isNotEmpty()) {
                        Icon(Icons.AutoMirrored.Filled.Backspace, contentDescription = "Delete", modifier = Modifier.size(24.dp), tint = UcColors.inkDim)
                    }
                }
            }
        }

        // The sheet currently open over the dialer, if any.
        when (activeSheet) {
            // The sheet is emitted after the Column inside the Surface, so it draws over the
            // dialer. A null sheet, or any value not listed, draws nothing extra.
            DialerSheet.Settings -> SettingsSheet(
                prefs = prefs, onClose = onCloseSheet, onAutoConnect = onPair,
                onManualSave = onManualSave, onScanQr = onScanQr, onLink = onLink,
                control = control, locked = locked, controlStatus = controlStatus,
                // Call settings open as their own sheet.
                onCallSettings = { onOpenSheet(DialerSheet.CallSettings) },
            )
            DialerSheet.CallSettings -> CallSettingsSheet(prefs = prefs, onClose = onCloseSheet)
            DialerSheet.Diagnostics -> DiagnosticsDialog(
                prefs = prefs,
                authenticated = registered,
                logLines = logLines,
                onClose = onCloseSheet,
                // Media quality needs a diagnostics source; without one the entry is left out.
                onOpenMediaQuality = if (diag == null) null else { { onOpenSheet(DialerSheet.MediaQuality) } },
            )
            // Renders nothing without a diagnostics source.
            DialerSheet.MediaQuality -> diag?.let {
                CallDiagnosticsSheet(source = it, onClose = onCloseSheet)
            }
            else -> {}
        }
    }
}

/** The dialer keypad. Built from [KeypadKey]s so each can be pressed, which lights it up. */
@Composable
internal fun Keypad(onKey: (String) -> Unit, onHoldZero: () -> Unit) {
    // Four rows of three keys, each row spread evenly across the width.
    val rows = listOf(
        listOf("1" to "", "2" to "ABC", "3" to "DEF"),
        listOf("4" to "GHI", "5" to "JKL", "6" to "MNO"),
        listOf("7" to "PQRS", "8" to "TUV", "9" to "WXYZ"),
        listOf("*" to "", "0" to "+", "#" to ""),
    )
    // Rows are spaced 14dp apart. Within each row, keys spread evenly across the width.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        rows.forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { (digit, letters) ->
                    KeypadKey(
                        digit = digit,
                        letters = letters,
                        onClick = { onKey(digit) },
                        onLongClick = { if (digit == "0") onHoldZero() },
                    )
                }
            }
        }
    }
}

@Composable
private fun KeypadKey(digit: String, letters: String, onClick: () -> Unit, onLongClick: () -> Unit) {
    // The interaction source is remembered so the pressed state survives recomposition. The same
    // source is passed to combinedClickable, with the default indication turned off, so the colour
    // swap below is the only press feedback.
    val inter = remember { MutableInteractionSource() }
    val pressed by inter.collectIsPressedAsState()
    // The background and border both change while pressed, and the key is clipped to a circle so
    // the press area matches the round key.
    Box(
        modifier = Modifier
            .size(72.dp)
            .clip(CircleShape)
            .background(if (pressed) UcColors.brandFaint else UcColors.surfaceRaised)
            .border(1.dp, if (pressed) UcColors.brandLight.copy(alpha = 0.6f) else UcColors.surfaceBorder, CircleShape)
            .combinedClickable(interactionSource = inter, indication = null, onClick = onClick, onLongClick = onLongClick),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(digit, color = UcColors.ink, fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
            // Keys without letters (1, * and #) skip the second line. Their digit still centres
            // within the same 72dp circle.
            if (letters.isNotEmpty()) {
                Text(letters, color = UcColors.inkFaint, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.4.sp)
            }
        }
    }
}

/** Up to two initials from a name ("Ada Lane" → "AL", "Robin" → "RO"). */
private fun initials(name: String): String {
    // Trimming first and dropping empty pieces means runs of spaces produce no empty parts. For
    // example "  Ada   Lane Smith " gives ["Ada", "Lane", "Smith"] and then "AL", with parts after
    // the second ignored.
    val parts = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    return when {
        // An all-blank name leaves no parts, and the result falls back to "?".
        parts.isEmpty() -> "?"
        // A single word gives up to two letters, so "Robin" becomes "RO" and "J" becomes "J".
        parts.size == 1 -> parts[0].take(2).uppercase()
        else -> (parts[0].take(1) + parts[1].take(1)).uppercase()
    }
}

/** Shown while signed out: a plain surface. */
@Composable
fun SignedOutScreen() {
    Surface(modifier = Modifier.fillMaxSize(), color = UcColors.surface) {}
}

/** Shown on a managed device: a plain surface. */
@Composable
fun ManagedDeviceScreen() {
    Surface(modifier = Modifier.fillMaxSize(), color = UcColors.surface) {}
}

/**
 * The app's start screen: the bottom-bar tabs (0 dialer, 1 recents, 2 directory, 3 messaging,
 * 4 meetings) over [MainTabContent]. It binds [PhoneService] and follows it through
 * [PhoneService.Callback]; the members below are the state that the tab content reads.
 */
class MainActivity : ComponentActivity() {

    internal val prefs by lazy { PreferencesStore(this) }
    internal val number = mutableStateOf("")
    internal val registered = mutableStateOf(false)
    internal val statusExt = mutableStateOf<String?>(null)
    internal val statusName = mutableStateOf<String?>(null)
    /** Enrollment state from PreferencesStore ("pending", "rejected", …). */
    internal val accessState = mutableStateOf<String?>(null)
    internal val activeSheet = mutableStateOf<DialerSheet?>(DialerSheet.None)
    internal val logLines = mutableStateListOf<String>()
    /** The managed-device lock and control status that Settings shows; the settings actions set them. */
    internal val managedLocked = mutableStateOf(false)
    internal val controlStatus = mutableStateOf("none")
    internal var service by mutableStateOf<PhoneService?>(null)
    internal var mediaDiag by mutableStateOf<DiagSource?>(null)
    private var bound = false
    private val tab = mutableStateOf(0)
    // One view model for both the Messaging and the Meetings tab.
    private val model: MessagingViewModel by viewModels()

    private val callback = object : PhoneService.Callback {
        override fun onRegistrationStateChanged(state: RegistrationState, message: String) = refreshStatus()
        // The dialer does not follow calls; InCallActivity does.
        override fun onCallStateChanged(call: org.linphone.core.Call?, state: org.linphone.core.Call.State, message: String) {}
        override fun onLog(line: String) {
            logLines.add(line)
            // Diagnostics shows only the newest lines.
            if (logLines.size > MAX_LOG_LINES) logLines.removeAt(0)
        }
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val svc = (binder as PhoneService.LocalBinder).service()
            service = svc
            svc.addCallback(callback)
            mediaDiag = DiagSource(
                { svc.sip.mediaSnapshot() },
                { svc.sip.mediaEvents() },
                { svc.sip.aecChoice() },
                { c -> svc.sip.setAecChoice(c) },
            )
            refreshStatus()
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
            mediaDiag = null
            refreshStatus()
        }
    }

    // The answer changes nothing here: a call without the microphone simply has no audio.
    private val permissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val content = MainTabContent(model, this, tab)
        setContent {
            UcDialerTheme {
                Scaffold(
                    containerColor = UcColors.surface,
                    // The pages pad for the status bar themselves; the scaffold only keeps them
                    // clear of the bottom bar.
                    contentWindowInsets = WindowInsets(0, 0, 0, 0),
                    bottomBar = { MainTabs(tab) },
                ) { pad -> content(pad) }
            }
        }
        bound = bindService(Intent(this, PhoneService::class.java), connection, BIND_AUTO_CREATE)
        askPermissions()
        lifecycleScope.launch { followAccess() }
        // Chat found no account: the Calling tab opens Settings, where the user signs in.
        MessagingGate.onTokenMissing = { activeSheet.value = DialerSheet.Settings }
    }

    override fun onResume() {
        super.onResume()
        // The account may have changed while away (settings, pairing).
        refreshStatus()
    }

    override fun onDestroy() {
        // The callback goes before the unbind, so the service never reaches a destroyed activity.
        if (bound) { service?.removeCallback(callback); unbindService(connection); bound = false }
        MessagingGate.onTokenMissing = null
        super.onDestroy()
    }

    private fun askPermissions() {
        val wanted = buildList {
            add(Manifest.permission.RECORD_AUDIO)
            add(Manifest.permission.CAMERA)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) add(Manifest.permission.BLUETOOTH_CONNECT)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
        }.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (wanted.isNotEmpty()) permissions.launch(wanted.toTypedArray())
    }

    /** The dialer header: the stored account and the service's registration. */
    private fun refreshStatus() {
        registered.value = service?.sip?.isRegistered() == true
        statusExt.value = prefs.sipUser
        statusName.value = prefs.displayName
        accessState.value = prefs.accessState
        managedLocked.value = service?.control != null
        controlStatus.value = if (service?.control != null) "enrolled" else "none"
    }

    /**
     * Calls the number on the display: through Telecom (UcConnectionService dials through
     * PhoneService), or directly when Telecom refuses; then the in-call screen opens.
     */
    internal fun onCallPressed(video: Boolean) {
        val target = number.value.trim()
        // With nothing typed, the call button brings back the last number dialled.
        if (target.isEmpty()) { prefs.lastDialed?.let { number.value = it }; return }
        prefs.lastDialed = target
        if (!TelecomHelper.ensureAccount(this) || !TelecomHelper.startOutgoing(this, target, video)) {
            service?.sip?.dial(target, video)
        }
        startActivity(Intent(this, InCallActivity::class.java).putExtra(InCallActivity.EXTRA_TO, target))
    }

    // ── Settings actions ────────────────────────────────────────────────

    private val pairing by lazy { PairingClient() }
    // The id the server knows this phone by, for sign-in codes and access requests.
    private val deviceId: String get() = Secure.getString(contentResolver, Secure.ANDROID_ID).orEmpty()

    // The scanner app answers with the text of the code, which goes on as a link.
    private val qrScan = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        r.data?.getStringExtra("SCAN_RESULT")?.let { connectFromLink(it) }
    }

    /** Pairs this phone with a code from the admin. */
    internal fun pairWithCode(code: String, name: String?) {
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) { pairing.pair(code, name ?: Build.MODEL, PreferencesStore.PAIRING_URL) }
            if (r.ok) prefs.pairingCode = code
            signIn(r)
        }
    }

    /** Applies the SIP setup that Settings saved: the account registers anew and the header follows. */
    internal fun saveManual() {
        service?.sip?.refreshAccount()
        refreshStatus()
    }

    /** Hands off to a QR scanner app. */
    internal fun launchQr() {
        try {
            qrScan.launch(Intent("com.google.zxing.client.android.SCAN").putExtra("SCAN_MODE", "QR_CODE_MODE"))
        } catch (e: ActivityNotFoundException) {
            toast("No QR scanner app found. Paste the link instead.")
        }
    }

    /** Connects from a sign-in link: https://host/…?token=…, with the server's pins in pin= and ca=. */
    internal fun connectFromLink(url: String) {
        val uri = Uri.parse(url.trim())
        val host = uri.authority
        val token = if (uri.isHierarchical) uri.getQueryParameter("token") else null
        if (uri.scheme != "https" || host.isNullOrBlank() || token.isNullOrBlank()) {
            toast("This isn't a sign-in link")
            return
        }
        val pin = PinnedTls.Pin(
            setOf(PinnedTls.bareHost(host)),
            PinnedTls.parsePins(uri.getQueryParameter("pin")),
            PinnedTls.parsePins(uri.getQueryParameter("ca")),
        ).takeIf { !it.isEmpty }
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) { pairing.redeemInvite(host, token, deviceId, pin) }
            // The pin is kept for the SIP server too, whose TLS trusts the same anchors.
            if (r.ok && pin != null) {
                PinnedTls.set(prefs, pin.copy(hosts = pin.hosts + PinnedTls.bareHost(r.sipServer ?: host), caPem = r.caPem))
            }
            signIn(r)
        }
    }

    /** Stores the account that a code, link or approved request returned, and registers it. */
    private fun signIn(r: PairingClient.Result) {
        toast(r.message)
        if (!r.ok) return
        prefs.sipServer = r.sipServer
        prefs.sipPort = r.sipPort
        prefs.sipTransport = r.sipTransport
        prefs.sipUser = r.sipUser
        prefs.sipPassword = r.sipPassword
        prefs.sipDomain = r.sipDomain
        prefs.displayName = r.displayName
        activeSheet.value = DialerSheet.None
        saveManual()
    }

    /** Polls an access request that Settings sent, while it is pending, until an admin decides. */
    private suspend fun followAccess() {
        while (true) {
            val id = prefs.accessId
            val secret = prefs.accessSecret
            val host = prefs.accessHost
            if (prefs.accessState == "pending" && id != null && secret != null && host != null) {
                val a = withContext(Dispatchers.IO) { pairing.accessStatus(host, id, secret, deviceId) }
                when {
                    a.state == "approved" && a.signIn != null -> { prefs.clearAccess(); signIn(a.signIn) }
                    a.state == "rejected" -> prefs.accessState = "rejected"
                }
            }
            accessState.value = prefs.accessState
            delay(ACCESS_POLL_MS)
        }
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    companion object {
        private const val MAX_LOG_LINES = 300
        private const val ACCESS_POLL_MS = 3_000L
    }
}

/** The bottom bar: one item per tab, in the order of the tab indices. */
@Composable
private fun MainTabs(tab: MutableState<Int>) {
    val items = listOf(
        "Calling" to Icons.Filled.Dialpad,
        "Recents" to Icons.Filled.History,
        "Directory" to Icons.Filled.Contacts,
        "Messages" to Icons.AutoMirrored.Filled.Chat,
        "Meetings" to Icons.Filled.Groups,
    )
    NavigationBar(containerColor = UcColors.surfaceRaised) {
        items.forEachIndexed { i, (label, icon) ->
            NavigationBarItem(
                selected = tab.value == i,
                onClick = { tab.value = i },
                icon = { Icon(icon, contentDescription = null) },
                label = { Text(label) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = UcColors.brandLight,
                    selectedTextColor = UcColors.brandLight,
                    indicatorColor = UcColors.brandFaint,
                    unselectedIconColor = UcColors.inkFaint,
                    unselectedTextColor = UcColors.inkFaint,
                ),
            )
        }
    }
}
