package com.obrilix.softphone

import com.obrilix.softphone.ui.GroupParticipant

/** Group-mode actions: onAdd adds a participant by number and label, onRemove removes one participant,
 *  and onEndForEveryone ends the call for everyone. myExt is our own extension. */
data class GroupActions(
    val baseUrl: String,
    val myExt: String,
    val onAdd: (number: String, label: String) -> Unit,
    val onRemove: (GroupParticipant) -> Unit,
    val onEndForEveryone: () -> Unit,
)
