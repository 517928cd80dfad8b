/*
 * Runs WidgetRefresher on an IO coroutine for the two matched broadcast actions and returns at
 * once for any other action, including a null intent.
 */
package it.ixbenia.fueltrack.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Reapplies widget content after reboot / package replace, keeping the receiver alive with [goAsync] until the refresh ends.
 */
class WidgetBootRefreshReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            -> {
                // Must be obtained before onReceive returns; the pending result is finished only
                // by the coroutine.
                val pending = goAsync()
                CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                    try {
                        // The application context outlives the receiver's own context.
                        WidgetRefresher.refresh(context.applicationContext)
                    } finally {
                        // In finally so the broadcast is released even when refresh throws.
                        pending.finish()
                    }
                }
            }
            else -> Unit
        }
    }
}
