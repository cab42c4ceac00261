/*
 * Searches the directory at a base URL as a suspending function of a coroutine scope, and the
 * scope goes unused.
 */
package com.obrilix.softphone.ui

import androidx.compose.runtime.MutableState

import com.obrilix.softphone.DirectoryClient
import com.obrilix.softphone.DirectoryEntry

import kotlinx.coroutines.CoroutineScope

internal class DirectorySearch(
    private val dir: DirectoryClient,
    private val baseUrl: String,
    private val query: MutableState<String>,
) : suspend (CoroutineScope) -> List<DirectoryEntry>? {
    /**
     * The query is read from its state only when the search runs, so later typing before the call
     * is included.
     */
    override suspend fun invoke(scope: CoroutineScope): List<DirectoryEntry>? = dir.search(
        baseUrl,
        query.value,
    )
}
