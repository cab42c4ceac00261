/*
 * Plain value type pairing an extension with a name and role.
 */
package com.obrilix.softphone.messaging

data class Member(val extension: String, val name: String, val role: String)
