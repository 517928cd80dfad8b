/*
 * Builds a default WorkManager configuration whenever WorkManager asks for one; no custom worker
 * factory, executor or logging is set.
 */
package it.ixbenia.fueltrack

import android.app.Application
import androidx.work.Configuration

/**
 * Hands WorkManager its configuration, so it initializes on first use (sync worker, Glance
 * sessions) without the startup content provider of the libraries' manifests.
 */
class FuelTrackApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
