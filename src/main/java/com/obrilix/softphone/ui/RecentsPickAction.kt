/*
 * A no-argument callback that hands the entry's dialTarget to the onPick handler.
 */
package com.obrilix.softphone.ui

import com.obrilix.softphone.CallHistoryStore

internal class RecentsPickAction(private val onPick: (String) -> Unit, private val e: CallHistoryStore.Entry) : () -> Unit {
    override fun invoke() { onPick(e.dialTarget) }
}
