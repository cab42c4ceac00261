package com.obrilix.softphone.ui

/** The single active bottom sheet from the footer. */
enum class DialerSheet { None, Settings, Directory, Recents, Diagnostics, CallSettings, MediaQuality }
