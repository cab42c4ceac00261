/*
 * Draws one switch row per forwarding rule in FWD_ROWS, each with a number field that shows only
 * while that rule is on. Edits go into a shared map of row edits keyed by rule. Each edit assigns
 * a new map built with plus rather than changing the old one. The shared saving flag disables
 * every switch and field.
 */
package com.obrilix.softphone.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PhoneForwarded
import androidx.compose.material.icons.automirrored.filled.PhoneMissed
import androidx.compose.material.icons.filled.PhoneInTalk
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.obrilix.softphone.ui.theme.UcColors

internal class CallSettingsForwardRows(
    private val fwd: MutableState<Map<String, FwdEdit>>,
    private val saving: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        for ((i, spec) in FWD_ROWS.withIndex()) {
            val (key, title, sub) = spec
            // A key missing from the map shows as off with an empty number, and it enters the map
            // only when the user first edits that row.
            val row = fwd.value[key] ?: FwdEdit(false, "")
            if (i > 0) {
                HorizontalDivider(color = UcColors.surfaceBorder)
            }
            // cf_always and cf_busy get their own icons, and any other key falls back to the
            // missed-call icon.
            val icon = if (key == "cf_always") {
                Icons.AutoMirrored.Filled.PhoneForwarded
            } else {
                if (key == "cf_busy") Icons.Filled.PhoneInTalk else Icons.AutoMirrored.Filled.PhoneMissed
            }
            // Any edit of a row clears its validation error.
            val onToggle = remember(key, row) {
                { on: Boolean ->
                    fwd.value = fwd.value + (key to row.copy(on = on, error = null))
                }
            }
            SwitchRow(icon, title, sub, row.on, !saving.value, onToggle)
            // Turning a rule off hides its field but keeps its number in the map, so turning it
            // back on shows the old number again.
            if (row.on) {
                // Keyed on row so each copy starts from the current row, and a number edit keeps
                // the latest on flag.
                val onNumber = remember(key, row) {
                    { n: String ->
                        fwd.value = fwd.value + (key to row.copy(number = n, error = null))
                    }
                }
                PhoneNumberField(row.number, row.error, !saving.value, onNumber)
            }
        }
    }
}
