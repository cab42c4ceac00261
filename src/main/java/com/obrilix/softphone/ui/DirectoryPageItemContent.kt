package com.obrilix.softphone.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.obrilix.softphone.DirectoryEntry

// One row of the directory list: the entry as a ContactRow whose tap picks the extension and whose
// round button dials it.
@Composable
internal fun LazyItemScope.DirectoryPageItemContent(
    items: List<DirectoryEntry>,
    index: Int,
    onPick: (String) -> Unit,
    onDial: (String) -> Unit,
) {
        // The index must be within items, or this throws.
        val e = items[index]
        // A blank name, even whitespace only, shows the extension as title instead.
        ContactRow(
            title = e.name.ifBlank { e.extension },
            subtitle = "${e.extension} · ${e.type}",
            online = e.online,
            presence = e.presence,
            onClick = DirectoryPickAction(onPick, e),
            onCall = DirectoryDialAction(onDial, e)
        )
}
