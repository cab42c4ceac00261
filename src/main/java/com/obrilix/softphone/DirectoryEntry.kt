package com.obrilix.softphone

/** Directory entry. presence is a short status text and may be empty; online defaults to false. */
data class DirectoryEntry(val extension: String, val name: String, val type: String,
                          val online: Boolean = false, val presence: String = "")
