/*
 * A no-argument callback that dials the entry's dialTarget through the given onDial handler.
 */
package com.obrilix.softphone.ui

import com.obrilix.softphone.CallHistoryStore

internal class RecentsDialAction(private val onDial: (String) -> Unit, private val e: CallHistoryStore.Entry) : () -> Unit {
    override fun invoke() { onDial(e.dialTarget) }
}
