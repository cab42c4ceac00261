package com.obrilix.softphone.ui

import com.obrilix.softphone.DirectoryEntry

internal class DirectoryPickAction(
    private val onPick: (String) -> Unit,
    private val entry: DirectoryEntry,
) : Function0<Unit> {
    override fun invoke() {
        // Passes the entry's extension, not its display name.
        onPick(entry.extension)
    }
}
