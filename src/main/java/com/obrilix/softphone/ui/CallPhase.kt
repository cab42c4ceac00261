package com.obrilix.softphone.ui

/** Lifecycle of a call as shown on the call screen. */
enum class CallPhase { Idle, Incoming, Outgoing, Connecting, Active, Held, Ended }
