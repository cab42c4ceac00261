package com.obrilix.softphone

import com.obrilix.softphone.ui.CallUiState

// Apply a resolved party-name update to the in-call UI state. The lookup can finish after
// the call has moved on; write it only if the number and the shown party are both still
// that number, so a stale resolution can't overwrite a different party.
internal fun InCallActivity.applyResolvedPartyName(num: String, name: String) {
    // If the party already shows anything other than the raw number, the name is dropped.
    if (uiState.value.partyNumber == num && uiState.value.party == num)
        // Only party changes; copy keeps every other field of the current state.
        uiState.value = uiState.value.copy(party = name)
}
