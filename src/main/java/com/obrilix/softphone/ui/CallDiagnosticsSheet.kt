/*
 * Shows a bottom sheet of live media figures read from a DiagSource. CallDiagnosticsSheet copies
 * the source's snapshot, event list and echo-canceller choice into Compose state. A loop then
 * polls the snapshot and events while the sheet stays in composition. The echo-canceller choice is
 * read only once; after that it changes only through the radio rows, which also write it back with
 * setAec. The content is one LazyColumn of sections built from Heading and Figure, where kbps, pct
 * and ms turn the snapshot's NaN figures into a dash.
 */
package com.obrilix.softphone.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrilix.softphone.media.AecChoice
import com.obrilix.softphone.ui.theme.UcColors
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Media quality of the live call from a [DiagSource]: the snapshot's figures, refreshed once a
 * second, the echo-canceller choice and the media event timeline, newest first.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CallDiagnosticsSheet(source: DiagSource, onClose: () -> Unit) {
    // The first values come straight from the source, so the sheet has data on its first frame
    // instead of waiting a second for the loop.
    var snap by remember { mutableStateOf(source.snapshot()) }
    var events by remember { mutableStateOf(source.events()) }
    var aec by remember { mutableStateOf(source.aec()) }
    // Keyed on source, so a different source restarts the loop, and leaving composition cancels
    // it. The aec state is not polled here.
    LaunchedEffect(source) {
        while (true) {
            delay(1000)
            snap = source.snapshot()
            events = source.events()
        }
    }
    // One formatter is reused across recompositions; times follow the device's default locale and
    // time zone.
    val clock = remember { SimpleDateFormat("HH:mm:ss", Locale.getDefault()) }

    ModalBottomSheet(onDismissRequest = onClose, containerColor = UcColors.surfaceRaised) {
        LazyColumn(
            Modifier.fillMaxWidth().heightIn(max = 640.dp).padding(horizontal = 20.dp),
            contentPadding = PaddingValues(bottom = 16.dp),
        ) {
            item {
                Text("Media quality", color = UcColors.ink, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
                // With no tier yet the live line reads measuring; outside a call, a blank network
                // name reads No network.
                Text(
                    if (snap.inCall) "Live call · ${snap.tier?.label ?: "measuring"} · ${snap.network}"
                    else "No call in progress · ${snap.network.ifBlank { "No network" }}",
                    color = UcColors.inkDim,
                    fontSize = 13.sp,
                )
            }
            item { Heading("Audio") }
            item { Figure("Codec", snap.audioCodec) }
            item { Figure("Bitrate", "${kbps(snap.audioUpKbps)} up · ${kbps(snap.audioDownKbps)} down") }
            item { Figure("Packet loss", "${pct(snap.lossUpPct)} up · ${pct(snap.lossDownPct)} down") }
            item { Figure("Jitter / RTT", "${ms(snap.jitterMs)} · ${ms(snap.rttMs)}") }
            item { Figure("Jitter buffer", ms(snap.jitterBufferMs)) }
            // Blank parts are dropped before joining, so a snapshot with only an output set shows
            // just that output. If all three are blank, Figure shows a dash.
            item { Figure("Route", listOf(snap.route, snap.output, snap.input).filter { it.isNotBlank() }.joinToString(" · ")) }
            item { Heading("Video") }
            item { Figure("State", snap.videoState) }
            item { Figure("Codec", snap.videoCodec) }
            // Each side falls back to a dash on its own. For example, nothing sent but frames
            // received shows a dash, a dot, then the received figure.
            item { Figure("Sent / received", "${snap.videoSent.ifBlank { "—" }} · ${snap.videoRecv.ifBlank { "—" }}") }
            item { Figure("Bitrate", "${kbps(snap.videoUpKbps)} up · ${kbps(snap.videoDownKbps)} down") }
            item { Heading("Engine") }
            item { Figure("Echo canceller", snap.aec) }
            item { Figure("Gain", "AGC ${if (snap.agc) "on" else "off"} · playback ${snap.playbackGainDb} dB") }
            item { Figure("Rate control", snap.rateControl) }
            item { Figure("Jitter control", snap.jitterControl) }
            item { Figure("Encryption", snap.encryption) }
            item { Figure("Codecs", snap.codecs) }
            item { Figure("Device", snap.device) }
            item { Heading("Echo cancellation") }
            items(AecChoice.entries) { c ->
                Row(
                    Modifier.fillMaxWidth().selectable(selected = aec == c, role = Role.RadioButton) {
                        // The local state is set first so the radio moves at once, since aec is
                        // never re-read from the source.
                        aec = c
                        source.setAec(c)
                    },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(
                        selected = aec == c,
                        onClick = null,
                        colors = RadioButtonDefaults.colors(selectedColor = UcColors.brand, unselectedColor = UcColors.inkDim),
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(c.label, color = UcColors.ink, fontSize = 14.sp, modifier = Modifier.padding(vertical = 10.dp))
                }
            }
            item { Heading("Events") }
            // This placeholder appears only while the source returns no events.
            if (events.isEmpty()) item { Text("Nothing yet.", color = UcColors.inkDim, fontSize = 13.sp) }
            items(events) { e ->
                Row(Modifier.padding(vertical = 3.dp)) {
                    // Date reads atMs as epoch milliseconds, and the clock shows it as local
                    // hours, minutes and seconds.
                    Text(clock.format(Date(e.atMs)), color = UcColors.inkFaint, fontSize = 12.sp)
                    Spacer(Modifier.width(10.dp))
                    Text(e.text, color = UcColors.ink, fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * Section title with 14dp of space above and 4dp below, so sections are spaced further apart than
 * the figures inside them.
 */
@Composable
private fun Heading(text: String) {
    Spacer(Modifier.height(14.dp))
    Text(text, color = UcColors.brandSoft, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(4.dp))
}

/** One labelled figure; a blank value shows as a dash. */
@Composable
private fun Figure(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = UcColors.inkDim, fontSize = 13.sp)
        Spacer(Modifier.width(12.dp))
        Text(value.ifBlank { "—" }, color = UcColors.ink, fontSize = 13.sp)
    }
}

// NaN is the snapshot's "unknown".
private fun kbps(v: Float) = if (v.isNaN()) "—" else "${v.toInt()} kbps"
/**
 * Shows one decimal and a literal percent sign: 2.34 shows as 2.3 %, with the decimal separator of
 * the default locale.
 */
private fun pct(v: Float) = if (v.isNaN()) "—" else "%.1f %%".format(v)
/**
 * Like kbps, toInt truncates rather than rounds: 19.7 shows as 19 ms.
 */
private fun ms(v: Float) = if (v.isNaN()) "—" else "${v.toInt()} ms"
