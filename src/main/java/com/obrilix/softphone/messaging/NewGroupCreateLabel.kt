package com.obrilix.softphone.messaging

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.font.FontWeight

import com.obrilix.softphone.ui.theme.UcColors

/** "Create" label of the new-group button, highlighted once a name and members are set. */
@Composable
internal fun RowScope.NewGroupCreateLabel(
    picked: SnapshotStateList<String>,
    name: MutableState<String>,
) {
    // Highlighted only when the name has non-blank text and at least one member is picked.
    // Both are observable state, so the colour updates as either changes.
    Text("Create", color = if (name.value.isNotBlank() && picked.isNotEmpty()) UcColors.brandLight else UcColors.inkFaint, fontWeight = FontWeight.Bold)
}
