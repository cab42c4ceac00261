/*
 * Renders the Do Not Disturb switch row inside a column, reading and writing a shared boolean
 * state and disabling the switch while the shared saving flag is set.
 */
package com.obrilix.softphone.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DoNotDisturbOn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class CallSettingsDndRow(
    private val dnd: MutableState<Boolean>,
    private val saving: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        // Remembered with no keys, which still works because the lambda writes through the
        // captured state holder, not a captured value.
        val onChange = remember { { on: Boolean -> dnd.value = on } }
        SwitchRow(Icons.Filled.DoNotDisturbOn, "Do Not Disturb", "Your phones stay quiet. Calls follow Forward when busy, or go to voicemail.", dnd.value, !saving.value, onChange)
    }
}
