/*
 * Holds one emoji and the extension it belongs to.
 */
package com.obrilix.softphone.messaging

data class Reaction(val extension: String, val emoji: String)
