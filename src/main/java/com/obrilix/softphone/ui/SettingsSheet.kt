/*
 * Builds the settings sheet that the dialer shows over itself. It is a framed, scrolling column
 * whose sections pair the phone, take a sign-in link or QR scan, send an access request, edit the
 * SIP account, open call settings, and check for and install app updates. Each text field is
 * backed by its own remembered state, seeded from PreferencesStore when the sheet is first
 * composed; the account reaches the store only when Save runs, and the access request writes its
 * own keys. Pairing, links, scanning, saving and call settings are handed to the caller's
 * callbacks, while the access request and the update check and install run in the sheet's
 * coroutine scope with network work on Dispatchers.IO. When locked is true, every control that
 * connects the phone or edits the account is disabled.
 */
package com.obrilix.softphone.ui

import android.os.Build
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import com.obrilix.softphone.BuildConfig
import com.obrilix.softphone.PairingClient
import com.obrilix.softphone.PreferencesStore
import com.obrilix.softphone.ServerProfile
import com.obrilix.softphone.control.AppStore
import com.obrilix.softphone.control.ControlClient
import com.obrilix.softphone.ui.theme.UcColors

/**
 * The gear's sheet: the ways to connect this phone (pairing code, sign-in link or QR code, an
 * access request, or the SIP account by hand), call settings and app updates. On a managed phone
 * ([locked]) the account is set by the organisation, so the ways to connect are off.
 */
@Composable
fun SettingsSheet(
    prefs: PreferencesStore,
    onClose: () -> Unit,
    onAutoConnect: (String, String?) -> Unit,
    onManualSave: () -> Unit,
    onScanQr: () -> Unit,
    onLink: (String) -> Unit,
    control: ControlClient?,
    locked: Boolean,
    controlStatus: String,
    onCallSettings: () -> Unit,
) {
    // The context is needed twice: for the content resolver that gives ANDROID_ID, and for the
    // update installer.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val code = remember { mutableStateOf("") }
    val deviceName = remember { mutableStateOf("") }
    val link = remember { mutableStateOf("") }
    val accessNote = remember { mutableStateOf<String?>(null) }
    // None of these remember calls has a key, so the profile, server, port, transport and account
    // fields are read from prefs only when the sheet enters composition. Changes made to prefs
    // elsewhere while it stays open are not picked up.
    val profile = remember { mutableStateOf(prefs.activeProfile()) }
    // With no saved server, the field starts with the active profile's host.
    val server = remember { mutableStateOf(prefs.sipServer ?: prefs.activeProfile().host) }
    val port = remember { mutableStateOf(prefs.sipPort.toString()) }
    // The transport is lowercased so that it matches the chip ids "tls", "tcp" and "udp". A stored
    // value outside those three leaves no chip selected.
    val transport = remember { mutableStateOf(prefs.sipTransport.lowercase()) }
    // Unset account values show as empty fields. Save turns blank fields back into null, so a
    // field left empty stays unset.
    val user = remember { mutableStateOf(prefs.sipUser.orEmpty()) }
    val password = remember { mutableStateOf(prefs.sipPassword.orEmpty()) }
    val domain = remember { mutableStateOf(prefs.sipDomain.orEmpty()) }
    val display = remember { mutableStateOf(prefs.displayName.orEmpty()) }
    // This holds the newer build found by the last check. While it is non-null, the install button
    // is shown.
    val update = remember { mutableStateOf<ControlClient.UpdateInfo?>(null) }
    val updateNote = remember { mutableStateOf<String?>(null) }
    // While an install runs, this disables both the check button and the install button.
    val installing = remember { mutableStateOf(false) }

    SheetFrame("Settings", onClose) {
        if (locked) {
            Text(
                "This phone is managed by your organisation, which sets its account.",
                color = UcColors.amber,
                fontSize = 13.sp,
            )
        }
        // The status string "none" hides this line; any other status is shown as it is.
        if (controlStatus != "none") {
            Text("Device control: $controlStatus", color = UcColors.inkDim, fontSize = 13.sp)
        }

        SectionTitle("Pair with a code")
        // The number keyboard is only an input hint. The code is passed on trimmed and is not
        // checked here.
        SettingsField(code, "Pairing code", enabled = !locked, keyboard = KeyboardType.Number)
        SettingsField(deviceName, "Device name (optional)", enabled = !locked)
        // A device name left blank reaches onAutoConnect as null, not as an empty string.
        Button(
            onClick = { onAutoConnect(code.value.trim(), deviceName.value.trim().ifBlank { null }) },
            enabled = !locked,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = UcColors.brand),
        ) { Text("Pair") }

        SectionTitle("Sign-in link")
        // The link is trimmed and then handed to onLink as it stands; it is not parsed here.
        SettingsField(link, "Paste the link you were sent", enabled = !locked, keyboard = KeyboardType.Uri)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = { onLink(link.value.trim()) },
                enabled = !locked,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = UcColors.brand),
            ) { Text("Connect") }
            // Scanning is left entirely to the caller's onScanQr.
            OutlinedButton(onClick = onScanQr, enabled = !locked, modifier = Modifier.weight(1f)) {
                Text("Scan QR code")
            }
        }

        SectionTitle("Access request")
        Text(
            "Ask your administrator for an extension. The phone signs in once they approve.",
            color = UcColors.inkDim,
            fontSize = 13.sp,
        )
        OutlinedButton(
            onClick = {
                scope.launch {
                    // The host is read before the request so that the same value can be stored
                    // with a pending request.
                    val host = prefs.apiHost()
                    val deviceId = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
                    // A blank device name falls back to Build.MODEL, which is also sent separately
                    // as the model.
                    val name = deviceName.value.trim().ifBlank { Build.MODEL }
                    // The request runs on the IO dispatcher. The coroutine then resumes in the
                    // composition's scope before it touches prefs and the note.
                    val a = withContext(Dispatchers.IO) {
                        PairingClient().requestAccess(host, deviceId, Build.MODEL, name, BuildConfig.VERSION_NAME)
                    }
                    // A pending request is kept so the dialer can poll it until an admin decides.
                    if (a.state == "pending") {
                        // These three values identify the pending request, so they are saved only
                        // in the pending case.
                        prefs.accessHost = host
                        prefs.accessId = a.id
                        prefs.accessSecret = a.secret
                    }
                    // An error result does not overwrite the saved state. If an earlier request is
                    // pending and a retry fails, accessState stays "pending" and only the note
                    // shows the error message.
                    if (a.state != "error") prefs.accessState = a.state
                    // Every state other than pending, including error, shows the message the
                    // request returned.
                    accessNote.value = if (a.state == "pending") "Request sent. Waiting for approval." else a.message
                }
            },
            enabled = !locked,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Request access") }
        accessNote.value?.let { Text(it, color = UcColors.inkDim, fontSize = 13.sp) }

        SectionTitle("Manual setup")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each ServerProfile entry gets a chip. Choosing PHONES resets the server field to
            // that profile's host; choosing any other profile keeps whatever server was typed.
            ServerProfile.entries.forEach { p ->
                FilterChip(
                    selected = profile.value == p,
                    onClick = {
                        profile.value = p
                        if (p == ServerProfile.PHONES) server.value = p.host
                    },
                    label = { Text(p.label) },
                    enabled = !locked,
                )
            }
        }
        // The server can be edited only under the CUSTOM profile. Under the other profiles the
        // field is disabled, but Save still writes whatever value it holds.
        SettingsField(server, "Server", enabled = !locked && profile.value == ServerProfile.CUSTOM, keyboard = KeyboardType.Uri)
        // The port is edited as text and is only parsed when Save runs.
        SettingsField(port, "Port", enabled = !locked, keyboard = KeyboardType.Number)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The chips store the lowercase ids and show the same ids uppercased as their labels.
            listOf("tls", "tcp", "udp").forEach { t ->
                FilterChip(
                    selected = transport.value == t,
                    onClick = { transport.value = t },
                    label = { Text(t.uppercase()) },
                    enabled = !locked,
                )
            }
        }
        SettingsField(user, "User", enabled = !locked)
        // Marking the field secret masks it and switches to the password keyboard, overriding any
        // keyboard argument.
        SettingsField(password, "Password", enabled = !locked, secret = true)
        SettingsField(domain, "Domain (optional)", enabled = !locked, keyboard = KeyboardType.Uri)
        SettingsField(display, "Display name", enabled = !locked)
        // Every field is written to prefs in one pass before onManualSave runs, so the callback
        // sees the new values. env stores the profile's enum name. The password is the only field
        // not trimmed, so its spaces are kept. A port of " 5061 " is saved as 5061, while "abc"
        // leaves the saved port unchanged.
        Button(
            onClick = {
                // A blank field clears its value; a port that isn't a number keeps the saved one.
                prefs.env = profile.value.name
                prefs.sipServer = server.value.trim().ifBlank { null }
                port.value.trim().toIntOrNull()?.let { prefs.sipPort = it }
                prefs.sipTransport = transport.value
                prefs.sipUser = user.value.trim().ifBlank { null }
                prefs.sipPassword = password.value.ifBlank { null }
                prefs.sipDomain = domain.value.trim().ifBlank { null }
                prefs.displayName = display.value.trim().ifBlank { null }
                onManualSave()
            },
            enabled = !locked,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = UcColors.brand),
        ) { Text("Save") }

        SectionTitle("Calls")
        // Call settings stay reachable on a managed phone, since this button ignores locked.
        OutlinedButton(onClick = onCallSettings, modifier = Modifier.fillMaxWidth()) {
            Text("Call settings")
        }

        SectionTitle("App")
        Text("Version ${BuildConfig.VERSION_NAME}", color = UcColors.inkDim, fontSize = 13.sp)
        OutlinedButton(
            onClick = {
                scope.launch {
                    // This note stays visible until the check result replaces it.
                    updateNote.value = "Checking…"
                    // AppStore.latest runs on the IO dispatcher. Its result is handled as either
                    // Ok or Failed, and a Failed result shows its message.
                    when (val l = withContext(Dispatchers.IO) { AppStore.latest() }) {
                        is AppStore.Latest.Ok -> {
                            val b = l.build
                            // A build is offered only when AppStore.cmp ranks its version above
                            // the running VERSION_NAME. A missing build, an equal version or a
                            // lower version all give the latest-version note.
                            if (b != null && AppStore.cmp(b.version, BuildConfig.VERSION_NAME) > 0) {
                                // The build is wrapped in ControlClient.UpdateInfo so that
                                // installUpdateOk can take it.
                                update.value = ControlClient.UpdateInfo(b.version, b.url, b.sha256)
                                updateNote.value = null
                            } else {
                                updateNote.value = "This is the latest version."
                            }
                        }
                        is AppStore.Latest.Failed -> updateNote.value = l.message
                    }
                }
            },
            enabled = !installing.value,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Check for updates") }
        // The install button appears only after a check has found a newer build.
        update.value?.let { avail ->
            Button(
                onClick = {
                    installing.value = true
                    scope.launch {
                        val ok = withContext(Dispatchers.IO) {
                            // Each progress report overwrites the note with AppStore.progressText
                            // built from the bytes done and the total.
                            installUpdateOk(control, avail.version, avail, { done, total ->
                                updateNote.value = AppStore.progressText(done, total)
                            }, AppStore, ctx)
                        }
                        // On failure the note shows AppStore.lastError in place of the last
                        // progress text.
                        updateNote.value = if (ok) "Installer opened" else AppStore.lastError
                        // This re-enables both update buttons after either outcome.
                        installing.value = false
                    }
                },
                enabled = !installing.value,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = UcColors.brand),
            ) { Text("Install version ${avail.version}") }
        }
        // Checking, progress, results and errors all share this single line, and each new note
        // replaces the previous one.
        updateNote.value?.let { Text(it, color = UcColors.inkDim, fontSize = 13.sp) }
    }
}

/** A sheet over the whole dialer with its title and a close button; back closes it too. */
@Composable
internal fun SheetFrame(title: String, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // While the sheet is composed, the system back action calls onClose instead of leaving the
    // screen.
    BackHandler(onBack = onClose)
    // The background comes before statusBarsPadding so that its colour fills under the status bar.
    // The scroll comes before the padding so that the padding scrolls with the content.
    Column(
        Modifier
            .fillMaxSize()
            .background(UcColors.surfaceRaised)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(bottom = 24.dp),
    ) {
        // Giving the title weight 1f pushes the close button to the end of the row.
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(title, color = UcColors.ink, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
            IconButton(onClick = onClose) {
                Icon(Icons.Filled.Close, contentDescription = "Close", tint = UcColors.inkDim)
            }
        }
        content()
    }
}

/**
 * This draws a section heading with 20 dp of space above it and 6 dp below it.
 */
@Composable
private fun SectionTitle(text: String) {
    Spacer(Modifier.height(20.dp))
    Text(text, color = UcColors.brandSoft, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(6.dp))
}

/**
 * This is a single-line outlined field that reads and writes the given MutableState directly. Each
 * keystroke therefore updates the sheet's state, and nothing is saved until a button uses it.
 */
@Composable
private fun SettingsField(
    state: MutableState<String>,
    label: String,
    enabled: Boolean,
    keyboard: KeyboardType = KeyboardType.Text,
    secret: Boolean = false,
) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(bottom = 6.dp),
        enabled = enabled,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (secret) KeyboardType.Password else keyboard),
        colors = fieldColors(),
    )
}
