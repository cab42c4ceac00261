/*
 * Runs once at process start: it stores the Application in a static field, loads stored TLS pins
 * and registers the notification channels. Coil then builds its image loader from newImageLoader.
 */
package com.obrilix.softphone

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.util.Log
import coil.ImageLoader
import coil.ImageLoaderFactory
import okhttp3.OkHttpClient

/**
 * Coil's default loader is taken from an Application that implements ImageLoaderFactory.
 */
class SoftphoneApp : Application(), ImageLoaderFactory {

    override fun onCreate() {
        super.onCreate()
        // Reading instance before this assignment throws, because it is lateinit.
        instance = this
        // Load the stored pins so image fetches (see newImageLoader) go
        // through the pinned OkHttp pipeline too.
        try { PinnedTls.load(PreferencesStore(this)) } catch (e: Exception) {
            // A pin-load failure is only logged, and startup goes on.
            Log.w(TAG, "pin load: ${e.message}")
        }
        createNotificationChannels()
        Log.i(TAG, "SoftphoneApp started")
    }

    /**
     * Coil calls this lambda lazily, and each call wraps a new OkHttpClient.
     */
    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .callFactory { PinnedTls.Factory(OkHttpClient()) }
        .build()

    private fun createNotificationChannels() {
        // Creating a channel that already exists keeps its sound, importance and vibration.
        // Changes to those only take effect under a new channel ID.
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Service channel (low importance, shows in shade without sound)
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_SERVICE,
                "Softphone service",
                NotificationManager.IMPORTANCE_LOW
            ).apply { description = "Keeps SIP registration alive" }
        )

        // Incoming call channel (high importance, heads-up).
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_INCOMING,
                "Incoming calls",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description         = "Ringing notifications"
                enableVibration(true)
                setSound(null, null) // silent channel
                setBypassDnd(true)   // surface over Do Not Disturb
                lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
            }
        )
    }

    companion object {
        lateinit var instance: SoftphoneApp
            private set

        const val CHANNEL_SERVICE  = "softphone_service"
        /**
         * Notifications must post to these exact IDs.
         */
        const val CHANNEL_INCOMING = "softphone_incoming_v2"
        const val TAG = "InterconnectSoftphone"
    }
}
