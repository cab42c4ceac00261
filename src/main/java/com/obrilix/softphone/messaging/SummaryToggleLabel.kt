/*
 * A composable label for the summary toggle, chosen from the shared summary state.
 */
package com.obrilix.softphone.messaging

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.obrilix.softphone.ui.theme.UcColors

@Composable
internal fun RowScope.SummaryToggleLabel(
    m: MeetingRow,
    summaryState: State<Pair<String, MeetingSummary>?>,
) {
    val pair = summaryState.value
    // A null pair, or a pair whose first value is another code, shows "Summary"; a pair keyed by
    // this row's code shows "Hide summary".
    Text(if (pair?.first == m.code) "Hide summary" else "Summary", color = UcColors.inkDim)
}
