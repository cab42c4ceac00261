package com.obrilix.softphone.ui

/** Local edit state for the forwarding modal. */
internal data class FwdEdit(val on: Boolean, val number: String, val error: String? = null)
