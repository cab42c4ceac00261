package com.obrilix.softphone.messaging

// The creator of a new group opens it as its owner.
private fun createGroupOpen(onOpen: (Conversation) -> Unit, c: Conversation) {
    // The passed conversation is unchanged; only the opened copy carries the role.
    onOpen(c.copy(myRole = "owner"))
}
