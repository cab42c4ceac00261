/*
 * Lays out the top-left column drawn over an active call's video: a quality chip that opens
 * diagnostics and, only during a group call, the participant strip below it. Removal is not done
 * here; the participant tapped for removal is written into confirmRemove for the caller to act on.
 */
package com.obrilix.softphone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obrilix.softphone.ui.CallUiState
import com.obrilix.softphone.ui.GroupCall
import com.obrilix.softphone.ui.GroupParticipant
import com.obrilix.softphone.ui.GroupVideoStrip
import com.obrilix.softphone.ui.QualityChip

/**
 * The active-call video stage's top column: quality chip plus the
 * group-only participants strip.
 */
@Composable
internal fun VideoStageColumn(
    state: CallUiState,
    onDiag: () -> Unit,
    group: GroupCall?,
    confirmRemove: MutableState<GroupParticipant?>,
) {
    // The column starts 62dp below the status-bar inset and stacks its children from the top,
    // aligned to the start edge.
    Column(
        modifier = Modifier
            .statusBarsPadding()
            .padding(top = 62.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Shows state.tier, and a tap calls onDiag.
        QualityChip(state.tier, onClick = onDiag, modifier = Modifier.padding(start = 14.dp), onVideo = true)
        if (group != null) {
            Spacer(Modifier.height(8.dp))
            // onRemove only stores the participant in confirmRemove and never resets it. The 130dp
            // end padding keeps the strip from reaching the right edge.
            GroupVideoStrip(group, onRemove = { confirmRemove.value = it }, modifier = Modifier.padding(end = 130.dp))
        }
    }
}
