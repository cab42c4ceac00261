/*
 * Runs a directory search against a base URL as a suspending function of a coroutine scope, and
 * the scope goes unused.
 */
package com.obrilix.softphone.ui

import androidx.compose.runtime.MutableState

import com.obrilix.softphone.DirectoryClient
import com.obrilix.softphone.DirectoryEntry

import kotlinx.coroutines.CoroutineScope

internal class DirectoryFreshSearch(
    private val dir: DirectoryClient,
    private val baseUrl: String,
    private val query: MutableState<String>,
) : suspend (CoroutineScope) -> List<DirectoryEntry>? {
    /**
     * Reads the query state at call time, so the search uses the text current when it runs, not
     * when this object was built.
     */
    override suspend fun invoke(scope: CoroutineScope): List<DirectoryEntry>? = dir.search(
        baseUrl,
        query.value,
    )
}
