package com.obrilix.softphone.messaging

/** What the chat list is currently showing. */
internal enum class ListMode { Chats, NewChat, NewGroup }
