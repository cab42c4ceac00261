/*
 * Shows why the call settings failed to load, with a Retry button, inside a column. The button
 * loads nothing itself and only bumps a shared counter.
 */
package com.obrilix.softphone.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrilix.softphone.ui.theme.UcColors

internal class CallSettingsReloadContent(
    private val message: MutableState<String?>,
    private val reload: MutableState<Int>,
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        // A null message falls back to a fixed generic text.
        Text(
            message.value ?: "The call settings could not be loaded.",
            color = UcColors.red,
            fontSize = 14.sp,
        )
        // Each press adds one, for example 0 to 1 and then 1 to 2, so every press yields a new
        // counter value even when the message stays the same.
        val onReload = remember { { reload.value = reload.value + 1 } }
        OutlinedButton(onReload, Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
            Text("Retry")
        }
    }
}
