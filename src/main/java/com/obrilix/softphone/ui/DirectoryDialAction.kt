package com.obrilix.softphone.ui

import com.obrilix.softphone.DirectoryEntry

internal class DirectoryDialAction(
    private val onDial: (String) -> Unit,
    private val entry: DirectoryEntry,
) : Function0<Unit> {
    override fun invoke() {
        // Passes the entry's extension, not its display name.
        onDial(entry.extension)
    }
}
