package com.obrilix.softphone

import com.obrilix.softphone.ui.GroupParticipant

/** Group-mode actions: onAdd adds a participant from two strings, onRemove removes one participant,
 *  and onEndForEveryone ends the call for everyone. myExt is our own extension. */
data class GroupActions(
    val baseUrl: String,
    val myExt: String,
    val onAdd: (number: String, reason: String) -> Unit,
    val onRemove: (GroupParticipant) -> Unit,
    val onEndForEveryone: () -> Unit,
)
