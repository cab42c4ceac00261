/*
 * Adapts the client's save call to a suspending function of a coroutine scope that it ignores. The
 * JSON body is fixed when the object is built.
 */
package com.obrilix.softphone.ui

import com.obrilix.softphone.CallSettingsClient

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

internal class CallSettingsSave(
    private val client: CallSettingsClient,
    private val body: JSONObject,
) : suspend (CoroutineScope) -> CallSettingsClient.Result? {
    override suspend fun invoke(
        scope: CoroutineScope,
    ): CallSettingsClient.Result? = client.save(body)
}
