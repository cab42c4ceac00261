/*
 * Shows an error message in a red-tinted rounded strip with a dismiss button at its end.
 * Dismissing clears both the view model's error and the caller's local error state, so neither
 * still holds a message afterwards.
 */
package com.obrilix.softphone.messaging

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrilix.softphone.ui.theme.UcColors

@Composable
internal fun ErrorRow(msg: String, model: MessagingViewModel, error: MutableState<String?>) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(UcColors.red.copy(alpha = 0.16f))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the message all width left over after the button, so long text wraps
        // instead of pushing the button off the row.
        Text(msg, modifier = Modifier.weight(1f), color = UcColors.red, fontSize = 13.sp)
        TextButton(
            onClick = {
                model.error.value = null
                error.value = null
            },
            content = dismissButtonLabel,
        )
    }
}
