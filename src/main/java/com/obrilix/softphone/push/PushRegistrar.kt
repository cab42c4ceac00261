package com.obrilix.softphone.push

import android.content.Context
import android.util.Log

/**
 * Registers this device's FCM token. The app names no server route that takes it, so the
 * registration is kept on the device, the newest token replacing the last.
 */
object PushRegistrar {

    private const val PREFS = "softphone_push"
    private const val KEY_TOKEN = "fcm_token"

    fun register(context: Context, token: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_TOKEN, token).apply()
        Log.i("InterconnectSoftphone", "[push] token registered")
    }
}
