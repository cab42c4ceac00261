package com.obrilix.softphone

import android.app.Application
import android.content.Context
import android.os.Looper
import android.telecom.TelecomManager
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import org.linphone.core.Core
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelecomManager

/** Shared by the calling tests (#4): the account, the engine's far end, and waiting on both. */
internal object PhoneTestKit {

    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Extension 101 (stubs/server), stored the way pairing stores an account. */
    fun storeAccount(ctx: Context = app) {
        PreferencesStore(ctx).apply {
            sipServer = "sip.provider.example"
            sipUser = "101"
            sipPassword = "alice-sip-101"
            displayName = "Alice Martin"
        }
    }

    /**
     * lifecycle keeps its AndroidViewModelFactory in a static, built with the first test's Application;
     * Robolectric keeps statics across tests, so a view model would read that test's preferences.
     */
    fun freshViewModelFactory() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    /** Telecom's side of the device (Robolectric's TelecomManager). */
    fun telecom(): ShadowTelecomManager = shadowOf(app.getSystemService(TelecomManager::class.java))

    /** Runs the main looper until [cond] holds; the engine's thread posts to it meanwhile. */
    fun idleUntil(timeoutMs: Long = 5000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(10)
        }
    }

    /** The engine SipManager runs, to play the far end (Core.simulateIncomingCall and so on). */
    fun PhoneService.core(): Core {
        val f = SipManager::class.java.getDeclaredField("core").apply { isAccessible = true }
        var c: Core? = null
        idleUntil { c = f.get(sip) as Core?; c != null }
        return c!!
    }
}
