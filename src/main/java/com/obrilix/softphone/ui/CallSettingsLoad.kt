/*
 * Adapts the client's load call to a suspending function of a coroutine scope, and the scope goes
 * unused.
 */
package com.obrilix.softphone.ui

import com.obrilix.softphone.CallSettingsClient

import kotlinx.coroutines.CoroutineScope

internal class CallSettingsLoad(
    private val client: CallSettingsClient,
) : suspend (CoroutineScope) -> CallSettingsClient.Result? {
    override suspend fun invoke(scope: CoroutineScope): CallSettingsClient.Result? = client.load()
}
