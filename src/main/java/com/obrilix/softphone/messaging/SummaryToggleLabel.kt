package com.obrilix.softphone.messaging

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.obrilix.softphone.ui.theme.UcColors

private class SummaryToggleLabel(
    private val m: MeetingRow,
    private val summaryState: State<Pair<String, MeetingSummary>?>,
) {
    @Composable
    fun RowScope.invoke() {
        val pair = summaryState.value
        // Shows "Hide summary" only when the held summary's code equals this row's code; a null
        // pair shows "Summary".
        Text(if (pair?.first == m.code) "Hide summary" else "Summary", color = UcColors.inkDim)
    }
}
