package com.obrilix.softphone.messaging

/** What the chat list is currently showing. */
private enum class ListMode { Chats, NewChat, NewGroup }
