/*
 * Shows a diagnostics dialog built from the stored SIP preferences, the registration flag and the
 * given log lines. The caller owns all the state. The dialog only reads its inputs and reports
 * back through onClose and the optional media-quality callback. Each summary row is a single
 * "label: value" line, and below them sits a scrollable log box.
 */
package com.obrilix.softphone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrilix.softphone.BuildConfig
import com.obrilix.softphone.PreferencesStore
import com.obrilix.softphone.ui.theme.UcColors

/**
 * The avatar's dialog: the stored account, whether it is registered, and the service's recent log
 * lines. [onOpenMediaQuality] is null when there is no media source to show.
 */
@Composable
fun DiagnosticsDialog(
    prefs: PreferencesStore,
    authenticated: Boolean,
    logLines: List<String>,
    onClose: () -> Unit,
    onOpenMediaQuality: (() -> Unit)?,
) {
    // Tapping outside the dialog and pressing Close both call onClose. The second button slot is
    // filled only when onOpenMediaQuality is non-null.
    AlertDialog(
        onDismissRequest = onClose,
        containerColor = UcColors.surfaceRaised,
        title = { Text("Diagnostics", color = UcColors.ink, fontWeight = FontWeight.ExtraBold) },
        text = {
            Column {
                // A null or blank user gives "Not signed in". Otherwise the domain is preferred
                // over the server, so user "101" with no domain and server "pbx" reads "101@pbx".
                val account = prefs.sipUser?.takeIf { it.isNotBlank() }
                    ?.let { "$it@${prefs.sipDomain ?: prefs.sipServer.orEmpty()}" } ?: "Not signed in"
                DiagLine("Account", account)
                // A null server shows "-", and the transport is uppercased, so server "pbx", port
                // 5061 and transport "tls" read "pbx:5061 (TLS)".
                DiagLine("Server", "${prefs.sipServer ?: "-"}:${prefs.sipPort} (${prefs.sipTransport.uppercase()})")
                // The registration status is shown in green when registered and in amber when not.
                Text(
                    if (authenticated) "Registered" else "Not registered",
                    color = if (authenticated) UcColors.green else UcColors.amber,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                DiagLine("App version", BuildConfig.VERSION_NAME)
                Spacer(Modifier.height(10.dp))
                // The newest lines are at the bottom, as the service reports them.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(max = 220.dp)
                        .background(UcColors.surfaceInput, RoundedCornerShape(10.dp))
                        .verticalScroll(rememberScrollState())
                        .padding(8.dp),
                ) {
                    // With an empty list the placeholder is the only line, because the loop below
                    // then draws nothing.
                    if (logLines.isEmpty()) Text("No log lines yet", color = UcColors.inkFaint, fontSize = 12.sp)
                    logLines.forEach {
                        Text(it, color = UcColors.inkDim, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text("Close") } },
        dismissButton = onOpenMediaQuality?.let { open -> { TextButton(onClick = open) { Text("Media quality") } } },
    )
}

/**
 * The label and value are joined into one text, as in "App version: 1.0".
 */
@Composable
private fun DiagLine(label: String, value: String) {
    Text("$label: $value", color = UcColors.ink, fontSize = 14.sp)
}
