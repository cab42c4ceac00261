package com.obrilix.softphone.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.obrilix.softphone.DirectoryEntry

class DirectoryPageItemContent(
    private val items: List<DirectoryEntry>,
    private val onPick: (String) -> Unit,
    private val onDial: (String) -> Unit
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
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
}
