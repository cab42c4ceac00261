/*
 * Renders one contact row in a group picker. The row shows its selection state from the shared
 * picked list of extensions, and tapping it toggles that list.
 */
package com.obrilix.softphone.messaging

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.obrilix.softphone.ui.theme.UcColors

/** One selectable contact row — tapping toggles membership. */
@Composable
fun LazyItemScope.NewGroupContactItem(
    items: List<Contact>,
    picked: SnapshotStateList<String>,
    index: Int,
) {
    val c = items[index]
    // Membership is keyed by extension, so contacts that share an extension show and toggle
    // together.
    val sel = picked.contains(c.extension)
    // Because picked is a snapshot list, adding or removing an extension recomposes this row with
    // the new sel value.
    ContactRow(
        contact = c,
        trailing = {
            Icon(
                if (sel) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                null, tint = if (sel) UcColors.brand else UcColors.inkFaint,
            )
        },
        onClick = {
            if (sel) picked.remove(c.extension) else picked.add(c.extension)
        },
    )
}
